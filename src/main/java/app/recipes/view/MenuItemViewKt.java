package app.recipes.view;

import D0.Alignment;
import D0.ComposedModifierKt;
import D0.Modifier;

import X0.MeasurePolicy;

import Z0.ComposeUiNode;

import Z4.Unit;

import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;

import app.recipes.model.FilterItemBackground;
import app.recipes.theme.ThemeColors;
import app.recipes.ui.FilterBackgroundKt;
import app.recipes.ui.SizesKt;

import b0.Arrangement;
import b0.ColumnKt;
import b0.ColumnScopeInstance;
import b0.RowKt;
import b0.RowScope;
import b0.RowScopeInstance;

import m0.TextKt;

import n1.FontWeight;

import o5.Function0;
import o5.Function2;

import p5.Intrinsics;

import q0.ComposablesKt;
import q0.Composer;
import q0.ComposerKt;
import q0.CompositionLocalMap;
import q0.RecomposeScopeImplKt;
import q0.ScopeUpdateScope;
import q0.Updater;

import u1.TextAlign;

import v1.Dp;
import v1.TextUnitKt;

/**
 * Composable menu row: an icon, a column with title and description, and a chevron. The whole row
 * is clickable and runs action. The function registers itself to be rerun with the same arguments.
 */
public abstract class MenuItemViewKt {
    /**
     * Public bridge so the rerun lambda in showMenuItem can reach the private recomposeMenuItem;
     * force is not read.
     */
    public static Unit lambdaRecompose(String title, String description, String icon, FilterItemBackground filterItemBackground, boolean checked, Function0 action, int changed, int defaults, Composer composer, int force) {
        return recomposeMenuItem(title, description, icon, filterItemBackground, checked, action, changed, defaults, composer, force);
    }

    /**
     * Each parameter owns a 3-bit slot in changed and dirty: title bits 1-2 (6), description 4-5
     * (48), icon 7-8 (384), filterItemBackground 10-11 (3072), checked 13-14 (24576), action 16-17
     * (196608). defaults has one bit per parameter in the same order (1, 2, 4, 8, 16, 32).
     */
    public static final void showMenuItem(String title, String description, String icon, FilterItemBackground filterItemBackground, boolean checked, Function0 action, Composer composer, int changed, int defaults) {
        int dirty;
        Intrinsics.e(title, "title");
        Intrinsics.e(description, "description");
        Intrinsics.e(icon, "icon");
        Intrinsics.e(filterItemBackground, "filterItemBackground");
        Intrinsics.e(action, "action");
        Composer composerRestart = composer.r(-357288361);
        // A set defaults bit fills both slot bits, and a slot already non-zero in changed is kept.
        // Otherwise the slot gets its high bit when the check on the value returns true and its
        // low bit when false. The same pattern repeats for every parameter below.
        if ((defaults & 1) != 0) {
            dirty = changed | 6;
        } else if ((changed & 6) == 0) {
            dirty = (composerRestart.S(title) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((defaults & 2) != 0) {
            dirty |= 48;
        } else if ((changed & 48) == 0) {
            dirty |= composerRestart.S(description) ? 32 : 16;
        }
        if ((defaults & 4) != 0) {
            dirty |= 384;
        } else if ((changed & 384) == 0) {
            dirty |= composerRestart.S(icon) ? 256 : 128;
        }
        if ((defaults & 8) != 0) {
            dirty |= 3072;
        } else if ((changed & 3072) == 0) {
            // The background is checked by its ordinal, so only its position in
            // FilterItemBackground counts here.
            dirty |= composerRestart.j(filterItemBackground.ordinal()) ? 2048 : 1024;
        }
        int checkedDefault = defaults & 16;
        if (checkedDefault != 0) {
            dirty |= 24576;
        } else if ((changed & 24576) == 0) {
            dirty |= composerRestart.d(checked) ? 16384 : 8192;
        }
        if ((defaults & 32) != 0) {
            dirty |= 196608;
        } else if ((changed & 196608) == 0) {
            dirty |= composerRestart.m(action) ? 131072 : 65536;
        }
        // 74898 is the low bit of every slot (2+16+128+1024+8192+65536), and 74899 also tests bit
        // 0. A slot holding only its high bit fails the test and forces a full run, as does bit 0.
        // A defaulted slot has both bits, so it passes the test.
        if ((dirty & 74899) != 74898 || !composerRestart.u()) {
            // checked falls back to false only when its defaults bit (16) is set.
            if (checkedDefault != 0) {
                checked = false;
            }
            if (ComposerKt.G()) {
                ComposerKt.N(-357288361, dirty, -1, "com.example.recipes.views.MenuItemView (MenuItemView.kt:37)");
            }
            Alignment.Vertical vertical = Alignment.a.h();
            Modifier.Companion companion = Modifier.a_5;
            Modifier fillWidth = SizeKt.e(companion, 0.0f, 1, null);
            Modifier background = FilterBackgroundKt.filterBackground(fillWidth, filterItemBackground);
            composerRestart.T(5004770);
            // The click lambda captures only action, so it is rebuilt only when the action slot is
            // exactly its high bit (131072 within mask 458752), or when the stored value equals
            // Composer.a.a().
            boolean actionChanged = (458752 & dirty) == 131072;
            Object cached = composerRestart.h();
            if (actionChanged || cached == Composer.a.a()) {
                cached = new Function0() {
                    @Override
                    public final Object c() {
                        return MenuItemViewKt.invokeAction(action);
                    }
                };
                composerRestart.K(cached);
            }
            composerRestart.J();
            Modifier clickable = ClickableKt.f(background, false, null, null, (Function0) cached, 7, null);
            Arrangement arrangement = Arrangement.a;
            MeasurePolicy rowPolicy = RowKt.b(arrangement.c(), vertical, composerRestart, 48);
            int rowKeyHash = ComposablesKt.a(composerRestart, 0);
            CompositionLocalMap rowLocalMap = composerRestart.F();
            Modifier rowModifier = ComposedModifierKt.e(composerRestart, clickable);
            ComposeUiNode.Companion node = ComposeUiNode.g_3;
            Function0 rowFactory = node.a();
            if (composerRestart.v() == null) {
                ComposablesKt.c();
            }
            composerRestart.t();
            if (composerRestart.o()) {
                composerRestart.G(rowFactory);
            } else {
                composerRestart.I();
            }
            Composer rowUpdater = Updater.a(composerRestart);
            Updater.b(rowUpdater, rowPolicy, node.c());
            Updater.b(rowUpdater, rowLocalMap, node.e());
            Function2 rowSetKeyHash = node.b();
            if (rowUpdater.o() || !Intrinsics.a(rowUpdater.h(), rowKeyHash)) {
                rowUpdater.K(rowKeyHash);
                rowUpdater.c(rowKeyHash, rowSetKeyHash);
            }
            Updater.b(rowUpdater, rowModifier, node.d());
            RowScopeInstance rowScopeInstance = RowScopeInstance.a;
            // The chevron depends only on checked. Both glyphs are drawn with the icon font
            // family, so they must exist in that font.
            String chevron = checked ? "\uf13a" : "\uf138";
            Modifier.Companion companion2 = Modifier.a_5;
            Modifier iconPadding = PaddingKt.l(companion2, Dp.o(24), 0.0f, 0.0f, 0.0f, 14, null);
            float iconWidth = 40;
            Modifier iconModifier = SizeKt.p(iconPadding, Dp.o(iconWidth), 0.0f, 2, null);
            int centerAlign = TextAlign.b.a();
            ThemeColors themeColors = ThemeColors.INSTANCE;
            // (dirty >> 6) & 14 moves the icon slot (bits 7-9) down to bits 1-3, the first
            // argument's slot. 48 fills the second slot, which holds iconModifier.
            TextKt.b(icon, iconModifier, themeColors.getPrimaryColor(), SizesKt.dpToSp(Dp.o(30), composerRestart, 6), null, null, themeColors.getIconFontFamily(), 0L, null, TextAlign.h(centerAlign), 0L, 0, false, 0, 0, null, null, composerRestart, ((dirty >> 6) & 14) | 48, 0, 130480);
            Modifier textPadding = PaddingKt.l(companion2, Dp.o(16), Dp.o(16), 0.0f, Dp.o(16), 4, null);
            Modifier textModifier = RowScope.b(rowScopeInstance, textPadding, 1.0f, false, 2, null);
            MeasurePolicy columnPolicy = ColumnKt.a(arrangement.k(Dp.o(2)), Alignment.a.j(), composerRestart, 54);
            int columnKeyHash = ComposablesKt.a(composerRestart, 0);
            CompositionLocalMap columnLocalMap = composerRestart.F();
            Modifier columnModifier = ComposedModifierKt.e(composerRestart, textModifier);
            Function0 columnFactory = node.a();
            if (composerRestart.v() == null) {
                ComposablesKt.c();
            }
            composerRestart.t();
            if (composerRestart.o()) {
                composerRestart.G(columnFactory);
            } else {
                composerRestart.I();
            }
            Composer columnUpdater = Updater.a(composerRestart);
            Updater.b(columnUpdater, columnPolicy, node.c());
            Updater.b(columnUpdater, columnLocalMap, node.e());
            Function2 columnSetKeyHash = node.b();
            if (columnUpdater.o() || !Intrinsics.a(columnUpdater.h(), columnKeyHash)) {
                columnUpdater.K(columnKeyHash);
                columnUpdater.c(columnKeyHash, columnSetKeyHash);
            }
            Updater.b(columnUpdater, columnModifier, node.d());
            ColumnScopeInstance columnScopeInstance = ColumnScopeInstance.a;
            // title already sits in bits 1-3. 199680 is 3072 + 196608, which fills the fourth and
            // sixth argument slots: the fixed size 19 and the weight.
            TextKt.b(title, null, themeColors.getPrimaryColor(), TextUnitKt.f(19), null, FontWeight.w.a(), null, 0L, null, TextAlign.h(TextAlign.b.f()), 0L, 0, false, 0, 0, null, null, composerRestart, (dirty & 14) | 199680, 0, 130514);
            // (dirty >> 3) & 14 shifts the description slot (bits 4-6) into the first argument's
            // slot.
            TextKt.b(description, null, 0L, 0L, null, null, null, 0L, null, TextAlign.h(TextAlign.b.f()), 0L, 0, false, 0, 0, null, null, composerRestart, (dirty >> 3) & 14, 0, 130558);
            // This ends the column, so the chevron below is placed in the row to the right of the
            // text column. The next Q() ends the row.
            composerRestart.Q();
            Modifier chevronPadding = PaddingKt.l(companion2, Dp.o(4), 0.0f, Dp.o(16), 0.0f, 10, null);
            TextKt.b(chevron, chevronPadding, themeColors.getPrimaryColor(), TextUnitKt.f(22), null, null, themeColors.getIconFontFamily(), 0L, null, null, 0L, 0, false, 0, 0, null, null, composerRestart, 3120, 0, 130992);
            composerRestart.Q();
            if (ComposerKt.G()) {
                ComposerKt.M();
            }
        } else {
            composerRestart.A();
        }
        // checked may be reassigned above, and a Java lambda needs an effectively final local,
        // hence the copy.
        final boolean checkedValue = checked;
        ScopeUpdateScope scope = composerRestart.y();
        if (scope != null) {
            // The original changed and defaults are passed, not dirty, so the defaults are applied
            // again on the rerun.
            scope.a((composer2, changed2) -> {
                return lambdaRecompose(title, description, icon, filterItemBackground, checkedValue, action, changed, defaults, (Composer) composer2, (Integer) changed2);
            });
        }
    }

    /**
     * Runs the click. Returning Unit only satisfies Function0.
     */
    private static final Unit invokeAction(Function0 action) {
        action.c();
        return Unit.a;
    }

    private static final Unit recomposeMenuItem(String title, String description, String icon, FilterItemBackground filterItemBackground, boolean checked, Function0 action, int changed, int defaults, Composer composer, int force) {
        // changed | 1 sets bit 0, which the skip test at the top checks together with the low slot
        // bits.
        showMenuItem(title, description, icon, filterItemBackground, checked, action, composer, RecomposeScopeImplKt.a(changed | 1), defaults);
        return Unit.a;
    }
}
