package app.recipes.view;

import Z4.H_2;

import b0.A_2;

import m0.G_2;

import p5.t_2;

import q0.l_2;
import q0.o_2;

/**
 * Holds no state, so the single instance is shared.
 */
final class OkButtonContent implements o5.q_2 {
    public static final OkButtonContent instance = new OkButtonContent();

    public final void invoke(A_2 Button, l_2 $composer, int $changed) {
        t_2.e(Button, "$this$Button");
        // 17 is bit 0 plus bit 4. Drawing is bypassed only when bit 4 is set and bit 0 is clear.
        if (($changed & 17) == 16 && $composer.u()) {
            $composer.A();
            return;
        }
        if (o_2.G()) {
            o_2.N(-872757031, $changed, -1, "com.example.receptenmaker.views.ComposableSingletons$AddRecipeViewKt.lambda$-872757031.<anonymous> (AddRecipeView.kt:271)");
        }
        // Mask 131070 supplies only the text, and 6 marks its slot.
        G_2.b("OK", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 131070);
        if (o_2.G()) {
            o_2.M();
        }
    }

    @Override
    public Object g(Object obj, Object obj2, Object obj3) {
        invoke((A_2) obj, (l_2) obj2, ((Number) obj3).intValue());
        return H_2.a;
    }
}
