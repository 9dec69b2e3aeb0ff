package app.recipes.view;

import D0.e_2;
import D0.k_2;
import D0.l_2;

import Z0.g_2;

import Z4.H_2;

import androidx.compose.foundation.layout.i_2;

import b0.b_2;
import b0.d_2;

import m0.G_2;

import o5.a_2;
import o5.p_2;

import p5.t_2;

import q0.G1_2;
import q0.N0_2;
import q0.Y0_2;
import q0.h_2;
import q0.o_2;
import q0.y_2;

/**
 * Column with a message and one button that runs action. Every parameter except action has a
 * default.
 */
public abstract class GeneralErrorViewKt {
    public static H_2 restartGeneralErrorView(l_2 modifier, String message, String buttonText, a_2 action, int $changed, int $default, q0.l_2 $composer, int force) {
        return recomposeGeneralErrorView(modifier, message, buttonText, action, $changed, $default, $composer, force);
    }

    /**
     * Defaults are l_2.a_5, a Dutch unknown-error message and a Dutch retry label. action has no
     * default and is checked on entry.
     */
    public static final void GeneralErrorView(l_2 modifier, String message, String buttonText, final a_2 action, q0.l_2 $composer, final int $changed, final int $default) {
        int $dirty;
        t_2.e(action, "action");
        q0.l_2 $composer2 = $composer.r(-1273356182);
        // Slot values: modifier 4/2, message 32/16, buttonText 256/128, action 2048/1024. A
        // defaulted parameter sets both bits of its slot.
        int i = $default & 1;
        if (i != 0) {
            $dirty = $changed | 6;
        } else if (($changed & 6) == 0) {
            $dirty = ($composer2.S(modifier) ? 4 : 2) | $changed;
        } else {
            $dirty = $changed;
        }
        int i2 = $default & 2;
        if (i2 != 0) {
            $dirty |= 48;
        } else if (($changed & 48) == 0) {
            $dirty |= $composer2.S(message) ? 32 : 16;
        }
        int i3 = $default & 4;
        if (i3 != 0) {
            $dirty |= 384;
        } else if (($changed & 384) == 0) {
            $dirty |= $composer2.S(buttonText) ? 256 : 128;
        }
        if (($default & 8) != 0) {
            $dirty |= 3072;
        } else if (($changed & 3072) == 0) {
            $dirty |= $composer2.m(action) ? 2048 : 1024;
        }
        // 1171 is bit 0 plus the smaller bits 2, 16, 128 and 1024. Equality with 1170 is the only
        // way the body is bypassed.
        if (($dirty & 1171) == 1170 && $composer2.u()) {
            $composer2.A();
        } else {
            if (i != 0) {
                modifier = l_2.a_5;
            }
            if (i2 != 0) {
                message = "Er is een onbekende fout opgetreden.";
            }
            if (i3 != 0) {
                buttonText = "Probeer opnieuw";
            }
            if (o_2.G()) {
                o_2.N(-1273356182, $dirty, -1, "com.example.receptenmaker.views.GeneralErrorView (GeneralErrorView.kt:12)");
            }
            e_2.b_2 horizontalAlignment = e_2.a.f();
            X0.z_2 columnMeasurePolicy = d_2.a(b_2.a.d(), horizontalAlignment, $composer2, 48);
            int compoundKeyHash = h_2.a($composer2, 0);
            y_2 localMap = $composer2.F();
            l_2 modifierMaterialize = k_2.e($composer2, modifier);
            g_2.a_2 node = g_2.g_3;
            a_2 factory = node.a();
            if ($composer2.v() == null) {
                h_2.c();
            }
            $composer2.t();
            if ($composer2.o()) {
                $composer2.G(factory);
            } else {
                $composer2.I();
            }
            q0.l_2 $composer3 = G1_2.a($composer2);
            G1_2.b($composer3, columnMeasurePolicy, node.c());
            G1_2.b($composer3, localMap, node.e());
            p_2 setCompositeKeyHash = node.b();
            if ($composer3.o() || !t_2.a($composer3.h(), Integer.valueOf(compoundKeyHash))) {
                $composer3.K(Integer.valueOf(compoundKeyHash));
                $composer3.c(Integer.valueOf(compoundKeyHash), setCompositeKeyHash);
            }
            G1_2.b($composer3, modifierMaterialize, node.d());
            b0.g_2 columnScope = b0.g_2.a;
            l_2.a_2 modifierCompanion = l_2.a_5;
            l_2 modifierM = i_2.l(modifierCompanion, 0.0f, v1.h_2.o(16), 0.0f, 0.0f, 13, null);
            // Shifting right by 3 moves message's slot to slot 0 and buttonText's slot to slot 1.
            // & 14 and & 112 pick out those slots for the two calls below.
            int i6 = $dirty >> 3;
            // Mask 131068 supplies only message and modifier, and 48 marks the modifier slot.
            G_2.b(message, modifierM, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer2, i6 & 14 | 48, 0, 131068);
            l_2 modifierM2 = i_2.l(modifierCompanion, 0.0f, v1.h_2.o(8), 0.0f, 0.0f, 13, null);
            $composer2.T(5004770);
            // The lambda is rebuilt only when the action slot is exactly 2048. A defaulted (3072)
            // or 1024 slot reuses the stored lambda.
            boolean changed = ($dirty & 7168) == 2048;
            Object value$iv = $composer2.h();
            if (changed || value$iv == q0.l_2.a.a()) {
                value$iv = (a_2) () -> invokeAction(action);
                $composer2.K(value$iv);
            }
            a_2 onClick = (a_2) value$iv;
            $composer2.J();
            // Mask 12 leaves the third and fourth arguments at their defaults, and 6 marks the
            // modifier slot.
            PrimaryButtonViewKt.showPrimaryButton(modifierM2, buttonText, false, 0.0f, onClick, $composer2, i6 & 112 | 6, 12);
            $composer2.Q();
            if (o_2.G()) {
                o_2.M();
            }
        }
        Y0_2 endRestartGroup = $composer2.y();
        if (endRestartGroup != null) {
            // Copied because the defaults above may have reassigned these parameters, and lambdas
            // capture only effectively final locals.
            l_2 modifier2 = modifier;
            String message2 = message;
            String buttonText2 = buttonText;
            endRestartGroup.a((composer, force) -> restartGeneralErrorView(modifier2, message2, buttonText2, action, $changed, $default, (q0.l_2) composer, (Integer) force));
        }
    }

    private static final H_2 invokeAction(a_2 action) {
        action.c();
        return H_2.a;
    }

    private static final H_2 recomposeGeneralErrorView(l_2 modifier, String message, String buttonText, a_2 action, int $changed, int $default, q0.l_2 $composer, int force) {
        GeneralErrorView(modifier, message, buttonText, action, $composer, N0_2.a($changed | 1), $default);
        return H_2.a;
    }
}
