package app.recipes.view;

import D0.e_2;
import D0.k_2;
import D0.l_2;

import Z0.g_2;

import Z4.H_2;

import androidx.compose.foundation.c_2;
import androidx.compose.foundation.layout.b_2;
import androidx.compose.foundation.layout.d_2;
import androidx.compose.foundation.layout.i_2;

import app.recipes.theme.AppStyle;
import app.recipes.util.DimensionUtilsKt;

import b0.B_2;

import m0.G_2;

import o5.a_2;
import o5.p_2;

import p5.t_2;

import q0.G1_2;
import q0.N0_2;
import q0.Y0_2;
import q0.o_2;
import q0.y_2;

import u1.j_2;

import v1.h_2;
import v1.w_2;

/**
 * Header with the two-part logo text and, when showButton or isMenu is true, one icon button. Both
 * sit in a single outer box.
 */
public abstract class TopLogoViewKt {
    public static H_2 restartTopLogoView(l_2 modifier, j2.q_2 navController, boolean showButton, boolean isMenu, a_2 onBack, int $changed, int $default, q0.l_2 $composer, int force) {
        return recomposeTopLogoView(modifier, navController, showButton, isMenu, onBack, $changed, $default, $composer, force);
    }

    /**
     * Bit k of $default (1, 2, 4, 8, 16) marks parameter k as omitted. An omitted showButton or
     * isMenu becomes false, and an omitted onBack becomes null.
     */
    public static final void TopLogoView(final l_2 modifier, final j2.q_2 navController, boolean showButton, boolean isMenu, a_2 onBack, q0.l_2 $composer, final int $changed, final int $default) {
        int $dirty = $changed;
        t_2.e(modifier, "modifier");
        t_2.e(navController, "navController");
        q0.l_2 $composer2 = $composer.r(1139653249);
        // Each parameter owns a three-bit slot of $dirty. The larger value (4, 32, 256, 2048,
        // 16384) is set when the check returns true, the smaller (2, 16, 128, 1024, 8192) when it
        // returns false, and both (6, 48, 384, 3072, 24576) when the parameter is defaulted. Slots
        // the caller already filled in $changed are kept as they are.
        if (($default & 1) != 0) {
            $dirty = $changed | 6;
        } else if (($changed & 6) == 0) {
            $dirty = ($composer2.S(modifier) ? 4 : 2) | $changed;
        }
        if (($default & 2) != 0) {
            $dirty |= 48;
        } else if (($changed & 48) == 0) {
            $dirty |= $composer2.m(navController) ? 32 : 16;
        }
        int showButtonDefault = $default & 4;
        if (showButtonDefault != 0) {
            $dirty |= 384;
        } else if (($changed & 384) == 0) {
            $dirty |= $composer2.d(showButton) ? 256 : 128;
        }
        int isMenuDefault = $default & 8;
        if (isMenuDefault != 0) {
            $dirty |= 3072;
        } else if (($changed & 3072) == 0) {
            $dirty |= $composer2.d(isMenu) ? 2048 : 1024;
        }
        int onBackDefault = $default & 16;
        a_2 onBack2;
        if (onBackDefault != 0) {
            $dirty |= 24576;
            onBack2 = onBack;
        } else if (($changed & 24576) == 0) {
            onBack2 = onBack;
            $dirty |= $composer2.m(onBack) ? 16384 : 8192;
        } else {
            onBack2 = onBack;
        }
        // 9363 is bit 0 plus each slot's smaller bit. Equality with 9362 needs bit 0 clear and
        // every slot holding its smaller bit, and only then is the body bypassed.
        if (($dirty & 9363) == 9362 && $composer2.u()) {
            $composer2.A();
        } else {
            // Defaults are applied only after $dirty has been built from the raw arguments.
            if (showButtonDefault != 0) {
                showButton = false;
            }
            if (isMenuDefault != 0) {
                isMenu = false;
            }
            if (onBackDefault != 0) {
                onBack2 = null;
            }
            if (o_2.G()) {
                o_2.N(1139653249, $dirty, -1, "com.example.receptenmaker.views.TopLogoView (TopLogoView.kt:36)");
            }
            l_2 fillModifier = androidx.compose.foundation.layout.l_2.e(modifier, 0.0f, 1, null);
            float padding = 40;
            // Mask 13 (bits 0, 2, 3) leaves the first, third and fourth floats at their defaults,
            // so only the second float, 40, is used.
            l_2 boxModifier = androidx.compose.foundation.layout.l_2.m(fillModifier, 0.0f, h_2.o(padding), 0.0f, 0.0f, 13, null);
            e_2.a_2 companion = e_2.a;
            X0.z_2 boxMeasurePolicy = b_2.g(companion.n(), false);
            int compoundKeyHash = q0.h_2.a($composer2, 0);
            y_2 localMap = $composer2.F();
            l_2 modifierMaterialize = k_2.e($composer2, boxModifier);
            g_2.a_2 node = g_2.g_3;
            a_2 factory = node.a();
            if ($composer2.v() == null) {
                q0.h_2.c();
            }
            // This t() … node.d() block repeats once per nested layout. Three open here
            // unconditionally and two more inside the button branch, and the Q() calls match them
            // innermost first.
            $composer2.t();
            if ($composer2.o()) {
                $composer2.G(factory);
            } else {
                $composer2.I();
            }
            q0.l_2 $composer3 = G1_2.a($composer2);
            G1_2.b($composer3, boxMeasurePolicy, node.c());
            G1_2.b($composer3, localMap, node.e());
            p_2 setCompositeKeyHash = node.b();
            if ($composer3.o() || !t_2.a($composer3.h(), Integer.valueOf(compoundKeyHash))) {
                $composer3.K(Integer.valueOf(compoundKeyHash));
                $composer3.c(Integer.valueOf(compoundKeyHash), setCompositeKeyHash);
            }
            G1_2.b($composer3, modifierMaterialize, node.d());
            d_2 boxScope = d_2.a;
            l_2.a_2 modifierCompanion = l_2.a_5;
            l_2 logoModifier = androidx.compose.foundation.layout.l_2.e(modifierCompanion, 0.0f, 1, null);
            $composer2.T(5004770);
            boolean navChanged = $composer2.m(navController);
            Object homeClick = $composer2.h();
            // The home lambda is rebuilt only when navController's check is true or nothing was
            // stored yet. Otherwise the stored lambda is reused.
            if (navChanged || homeClick == q0.l_2.a.a()) {
                homeClick = (a_2) () -> navigateHome(navController);
                $composer2.K(homeClick);
            }
            a_2 onHomeClick = (a_2) homeClick;
            $composer2.J();
            // Mask 7 keeps the first three arguments at their defaults, so only the click action
            // is supplied.
            l_2 clickableLogo = c_2.f(logoModifier, false, null, null, onHomeClick, 7, null);
            e_2.b_2 horizontalAlignment = companion.f();
            b0.b_2 arrangement = b0.b_2.a;
            X0.z_2 columnMeasurePolicy = b0.d_2.a(arrangement.d(), horizontalAlignment, $composer2, 48);
            int compoundKeyHash2 = q0.h_2.a($composer2, 0);
            y_2 localMap2 = $composer2.F();
            l_2 modifierMaterialize2 = k_2.e($composer2, clickableLogo);
            a_2 factory2 = node.a();
            if ($composer2.v() == null) {
                q0.h_2.c();
            }
            $composer2.t();
            if ($composer2.o()) {
                $composer2.G(factory2);
            } else {
                $composer2.I();
            }
            q0.l_2 $composer4 = G1_2.a($composer2);
            G1_2.b($composer4, columnMeasurePolicy, node.c());
            G1_2.b($composer4, localMap2, node.e());
            p_2 setCompositeKeyHash2 = node.b();
            if ($composer4.o() || !t_2.a($composer4.h(), Integer.valueOf(compoundKeyHash2))) {
                $composer4.K(Integer.valueOf(compoundKeyHash2));
                $composer4.c(Integer.valueOf(compoundKeyHash2), setCompositeKeyHash2);
            }
            G1_2.b($composer4, modifierMaterialize2, node.d());
            b0.g_2 columnScope = b0.g_2.a;
            X0.z_2 rowMeasurePolicy = b0.y_2.b(arrangement.c(), companion.k(), $composer2, 0);
            int compoundKeyHash3 = q0.h_2.a($composer2, 0);
            y_2 localMap3 = $composer2.F();
            l_2 modifierMaterialize3 = k_2.e($composer2, modifierCompanion);
            a_2 factory3 = node.a();
            if ($composer2.v() == null) {
                q0.h_2.c();
            }
            $composer2.t();
            if ($composer2.o()) {
                $composer2.G(factory3);
            } else {
                $composer2.I();
            }
            q0.l_2 $composer5 = G1_2.a($composer2);
            G1_2.b($composer5, rowMeasurePolicy, node.c());
            G1_2.b($composer5, localMap3, node.e());
            p_2 setCompositeKeyHash3 = node.b();
            if ($composer5.o() || !t_2.a($composer5.h(), Integer.valueOf(compoundKeyHash3))) {
                $composer5.K(Integer.valueOf(compoundKeyHash3));
                $composer5.c(Integer.valueOf(compoundKeyHash3), setCompositeKeyHash3);
            }
            G1_2.b($composer5, modifierMaterialize3, node.d());
            B_2 rowScope = B_2.a;
            AppStyle style = AppStyle.INSTANCE;
            long primaryColor = style.getPrimaryColor();
            long fontSize = w_2.f(23);
            // Copied into a final local so the back lambda can capture it.
            final a_2 onBackAction = onBack2;
            // Mask 131058 clears bits 0, 2 and 3, so text, color and size are supplied. The next
            // call's 131062 leaves color at its default, so only "R" gets the primary color. 3078
            // = 3072 | 6 marks slots 0 and 3.
            G_2.b("R", null, primaryColor, fontSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer2, 3078, 0, 131058);
            G_2.b("eceptenmaker", null, 0L, w_2.f(23), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer2, 3078, 0, 131062);
            // These two Q() calls match the row and the column opened above, innermost first.
            $composer2.Q();
            $composer2.Q();
            $composer2.T(-1622587306);
            // isMenu alone shows the button, even when showButton is false.
            if (showButton || isMenu) {
                // Mask 12 defaults the last two floats, so the button is offset by 40 on both of
                // the first two.
                l_2 buttonModifier = androidx.compose.foundation.layout.l_2.m(modifierCompanion, h_2.o(padding), h_2.o(padding), 0.0f, 0.0f, 12, null);
                $composer2.T(-1633490746);
                // True when the onBack slot is exactly 16384 or when navController's check is
                // true. A defaulted onBack (24576) or one marked 8192 does not by itself force a
                // rebuild.
                boolean changed = (($dirty & 57344) != 16384 ? false : true) | $composer2.m(navController);
                Object backClick = $composer2.h();
                if (changed || backClick == q0.l_2.a.a()) {
                    backClick = (a_2) () -> navigateBack(onBackAction, navController);
                    $composer2.K(backClick);
                }
                a_2 onBackClick = (a_2) backClick;
                $composer2.J();
                l_2 clickableButton = c_2.f(buttonModifier, false, null, null, onBackClick, 7, null);
                X0.z_2 buttonBoxMeasurePolicy = b_2.g(companion.n(), false);
                int compoundKeyHash4 = q0.h_2.a($composer2, 0);
                y_2 localMap4 = $composer2.F();
                l_2 modifierMaterialize4 = k_2.e($composer2, clickableButton);
                a_2 factory4 = node.a();
                if ($composer2.v() == null) {
                    q0.h_2.c();
                }
                $composer2.t();
                if ($composer2.o()) {
                    $composer2.G(factory4);
                } else {
                    $composer2.I();
                }
                q0.l_2 $composer6 = G1_2.a($composer2);
                G1_2.b($composer6, buttonBoxMeasurePolicy, node.c());
                G1_2.b($composer6, localMap4, node.e());
                p_2 setCompositeKeyHash4 = node.b();
                if ($composer6.o() || !t_2.a($composer6.h(), Integer.valueOf(compoundKeyHash4))) {
                    $composer6.K(Integer.valueOf(compoundKeyHash4));
                    $composer6.c(Integer.valueOf(compoundKeyHash4), setCompositeKeyHash4);
                }
                G1_2.b($composer6, modifierMaterialize4, node.d());
                e_2.c_2 verticalAlignment = companion.h();
                X0.z_2 iconRowMeasurePolicy = b0.y_2.b(arrangement.c(), verticalAlignment, $composer2, 48);
                int compoundKeyHash5 = q0.h_2.a($composer2, 0);
                y_2 localMap5 = $composer2.F();
                l_2 modifierMaterialize5 = k_2.e($composer2, modifierCompanion);
                a_2 factory5 = node.a();
                if ($composer2.v() == null) {
                    q0.h_2.c();
                }
                $composer2.t();
                if ($composer2.o()) {
                    $composer2.G(factory5);
                } else {
                    $composer2.I();
                }
                q0.l_2 $composer7 = G1_2.a($composer2);
                G1_2.b($composer7, iconRowMeasurePolicy, node.c());
                G1_2.b($composer7, localMap5, node.e());
                p_2 setCompositeKeyHash5 = node.b();
                if ($composer7.o() || !t_2.a($composer7.h(), Integer.valueOf(compoundKeyHash5))) {
                    $composer7.K(Integer.valueOf(compoundKeyHash5));
                    $composer7.c(Integer.valueOf(compoundKeyHash5), setCompositeKeyHash5);
                }
                G1_2.b($composer7, modifierMaterialize5, node.d());
                // Icon glyph: menu icon when isMenu, otherwise back arrow
                String icon = isMenu ? "\uf0c9" : "\uf053";
                // The inner mask 14 uses only the first float (16), and the outer mask 13 uses
                // only the second (4).
                l_2 iconModifier = i_2.l(i_2.l(modifierCompanion, h_2.o(16), 0.0f, 0.0f, 0.0f, 14, null), 0.0f, h_2.o(4), 0.0f, 0.0f, 13, null);
                n1.k_2 fontFamily = style.getIconFontFamily();
                // Mask 130480 leaves bits 0, 1, 2, 3, 6 and 9 clear, so text, modifier, color,
                // size, font family and alignment are supplied.
                G_2.b(icon, iconModifier, style.getPrimaryColor(), DimensionUtilsKt.dpToSp(h_2.o(20), $composer2, 6), null, null, fontFamily, 0L, null, j_2.h(j_2.b.f()), 0L, 0, false, 0, 0, null, null, $composer2, 48, 0, 130480);
                $composer2.Q();
                $composer2.Q();
            }
            // Pairs with T(-1622587306) whether or not the button branch ran.
            $composer2.J();
            $composer2.Q();
            if (o_2.G()) {
                o_2.M();
            }
            // Hands the restart lambda the resolved onBack, which is null when it was defaulted.
            onBack2 = onBackAction;
        }
        Y0_2 endRestartGroup = $composer2.y();
        if (endRestartGroup != null) {
            boolean showButton2 = showButton;
            boolean isMenu2 = isMenu;
            a_2 onBack3 = onBack2;
            // The restart reuses the original $changed and $default, so defaults are reapplied on
            // rerun. The values are copied into locals because Java lambdas capture only
            // effectively final variables.
            endRestartGroup.a((composer, force) -> restartTopLogoView(modifier, navController, showButton2, isMenu2, onBack3, $changed, $default, (q0.l_2) composer, (Integer) force));
        }
    }

    private static final H_2 navigateHome(j2.q_2 navController) {
        // The target route is the literal "HomeView".
        j2.q_2.E(navController, "HomeView", false, false, 4, null);
        return H_2.a;
    }

    /**
     * A non-null onBack replaces navController handling entirely. navController.C() runs only when
     * onBack is null, which is the default.
     */
    private static final H_2 navigateBack(a_2 onBack, j2.q_2 navController) {
        if (onBack != null) {
            onBack.c();
        } else {
            navController.C();
        }
        return H_2.a;
    }

    private static final H_2 recomposeTopLogoView(l_2 modifier, j2.q_2 navController, boolean showButton, boolean isMenu, a_2 onBack, int $changed, int $default, q0.l_2 $composer, int force) {
        // Bit 0 is ORed into $changed before N0_2.a. TopLogoView's 9363 test needs that bit clear
        // to bypass the body.
        TopLogoView(modifier, navController, showButton, isMenu, onBack, $composer, N0_2.a($changed | 1), $default);
        return H_2.a;
    }
}
