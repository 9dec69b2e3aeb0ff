package app.recipes.view;

import D0.Alignment;
import D0.ComposedModifierKt;
import D0.Modifier;

import H0.ClipKt;

import K0.Color;
import K0.ColorKt;

import X0.MeasurePolicy;

import Z0.ComposeUiNode;

import Z4.Unit;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;

import app.recipes.theme.ThemeColors;

import e0.RoundedCornerShapeKt;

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

import v1.Dp;
import v1.TextUnitKt;

/**
 * Button with a centered title. Clicks reach action only while enabled.
 */
public abstract class PrimaryButtonViewKt {
    /**
     * Public bridge for the rerun lambda; force is not read.
     */
    public static Unit lambdaRecompose(Modifier modifier, String title, boolean enabled, float cornerSize, Function0 action, int changed, int defaults, Composer composer, int force) {
        return recomposePrimaryButton(modifier, title, enabled, cornerSize, action, changed, defaults, composer, force);
    }
    /**
     * Slots: modifier bits 1-2, title 4-5, enabled 7-8, cornerSize 10-11, action 13-14. The
     * defaults bits are 1, 2, 4, 8, 16. Only modifier, enabled and cornerSize have fallback
     * values. title and action are checked for null first.
     */
    public static final void showPrimaryButton(Modifier modifier, String title, boolean enabled, float cornerSize, Function0 action, Composer composer, int changed, int defaults) {
        Modifier modifier2;
        int dirty;

        Intrinsics.e(title, "title");
        Intrinsics.e(action, "action");
        Composer composerRestart = composer.r(458006733);
        if ((defaults & 1) != 0) {
            dirty = changed | 6;
            modifier2 = modifier;
        } else {
            if ((changed & 6) == 0) {
                dirty = changed | (composerRestart.S(modifier) ? 4 : 2);
                modifier2 = modifier;
            } else {
                modifier2 = modifier;
                dirty = changed;
            }
        }
        if ((defaults & 2) != 0) {
            dirty |= 48;
        } else if ((changed & 48) == 0) {
            dirty |= composerRestart.S(title) ? 32 : 16;
        }
        if ((defaults & 4) != 0) {
            dirty |= 384;
        } else if ((changed & 384) == 0) {
            dirty |= composerRestart.d(enabled) ? 256 : 128;
        }
        if ((defaults & 8) != 0) {
            dirty |= 3072;
        } else if ((changed & 3072) == 0) {
            dirty |= composerRestart.i(cornerSize) ? 2048 : 1024;
        }
        if ((defaults & 16) != 0) {
            dirty |= 24576;
        } else if ((changed & 24576) == 0) {
            dirty |= composerRestart.m(action) ? 16384 : 8192;
        }
        // 9362 = 2+16+128+1024+8192, the low bit of every slot, and 9363 adds bit 0. The skip rule
        // is the same as in showMenuItem.
        if ((dirty & 9363) != 9362 || !composerRestart.u()) {
            // modifier falls back to Modifier.a_5, enabled to true and cornerSize to 24, each only
            // when its defaults bit is set.
            modifier2 = (defaults & 1) != 0 ? Modifier.a_5 : modifier2;
            enabled = (defaults & 4) != 0 ? true : enabled;
            cornerSize = (defaults & 8) != 0 ? Dp.o(24) : cornerSize;
            if (ComposerKt.G()) {
                ComposerKt.N(458006733, dirty, -1, "com.example.recipes.views.PrimaryButtonView (PrimaryButtonView.kt:22)");
            }
            // When disabled, the fill switches from the primary color to a fixed color constant.
            // The click handler is still installed either way.
            Modifier background = BackgroundKt.b(ClipKt.a(SizeKt.m(modifier2, 0.0f, Dp.o(50), 0.0f, 0.0f, 13, null), RoundedCornerShapeKt.c(cornerSize)), enabled ? ThemeColors.INSTANCE.getPrimaryColor() : ColorKt.d(4288256409L), null, 2, null);
            composerRestart.T(-1633490746);
            // The lambda captures enabled and action. Either slot showing only its high bit (256
            // in mask 896, 16384 in mask 57344) rebuilds it, while a cornerSize change does not.
            boolean invalid = ((dirty & 896) == 256) | ((dirty & 57344) == 16384);
            Object cached = composerRestart.h();
            if (invalid || cached == Composer.a.a()) {
                // enabled is reassigned above, and the inner class needs an effectively final
                // value.
                final boolean clickEnabled = enabled;
                cached = new Function0() {
                    @Override
                    public final Object c() {
                        return PrimaryButtonViewKt.invokeIfEnabled(clickEnabled, action);
                    }
                };
                composerRestart.K(cached);
            }
            composerRestart.J();
            Modifier clickable = ClickableKt.f(background, false, null, null, (Function0) cached, 7, null);
            Alignment center = Alignment.a.d();
            MeasurePolicy boxPolicy = BoxKt.g(center, false);
            int keyHash = ComposablesKt.a(composerRestart, 0);
            CompositionLocalMap localMap = composerRestart.F();
            Modifier boxModifier = ComposedModifierKt.e(composerRestart, clickable);
            ComposeUiNode.Companion node = ComposeUiNode.g_3;
            Function0 factory = node.a();
            if (composerRestart.v() == null) {
                ComposablesKt.c();
            }
            composerRestart.t();
            if (composerRestart.o()) {
                composerRestart.G(factory);
            } else {
                composerRestart.I();
            }
            Composer updater = Updater.a(composerRestart);
            Updater.b(updater, boxPolicy, node.c());
            Updater.b(updater, localMap, node.e());
            Function2 setKeyHash = node.b();
            if (updater.o() || !Intrinsics.a(updater.h(), keyHash)) {
                updater.K(keyHash);
                updater.c(keyHash, setKeyHash);
            }
            Updater.b(updater, boxModifier, node.d());
            BoxScopeInstance boxScopeInstance = BoxScopeInstance.a;
            Modifier textPadding = PaddingKt.l(Modifier.a_5, Dp.o(16), 0.0f, Dp.o(16), 0.0f, 10, null);
            // (dirty >> 3) & 14 moves the title slot to the first position. 200112 = 48 + 384 +
            // 3072 + 196608 fills the second, third, fourth and sixth slots: padding, white, size
            // 19 and weight.
            TextKt.b(title, textPadding, Color.b.f(), TextUnitKt.f(19), null, FontWeight.w.a(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerRestart, ((dirty >> 3) & 14) | 200112, 0, 131024);
            composerRestart.Q();
            if (ComposerKt.G()) {
                ComposerKt.M();
            }
        } else {
            composerRestart.A();
        }
        // These are reassigned when defaults apply, so the rerun lambda gets final copies.
        final Modifier modifierValue = modifier2;
        final boolean enabledValue = enabled;
        final float cornerSizeValue = cornerSize;
        ScopeUpdateScope scope = composerRestart.y();
        if (scope != null) {
            // The original changed and defaults go back in, so the fallbacks are reapplied on the
            // rerun.
            scope.a((composer2, changed2) -> {
                return lambdaRecompose(modifierValue, title, enabledValue, cornerSizeValue, action, changed, defaults, (Composer) composer2, (Integer) changed2);
            });
        }
    }
    /**
     * A click while disabled reaches this method and does nothing.
     */
    private static final Unit invokeIfEnabled(boolean enabled, Function0 action) {
        if (enabled) {
            action.c();
        }
        return Unit.a;
    }
    private static final Unit recomposePrimaryButton(Modifier modifier, String title, boolean enabled, float cornerSize, Function0 action, int changed, int defaults, Composer composer, int force) {
        // changed | 1 sets bit 0, which the skip test checks alongside the low slot bits.
        showPrimaryButton(modifier, title, enabled, cornerSize, action, composer, RecomposeScopeImplKt.a(changed | 1), defaults);
        return Unit.a;
    }
}
