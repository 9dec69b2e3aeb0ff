/*
 * Edits a set of daily nutrient values (energy, protein, natrium, carbohydrates, sugars, fat,
 * saturated fat, dietary fiber) and saves them. onActivityCreated fills the inputs from the stored
 * configuration and wires the clicks. It also links the salt and natrium fields through two text
 * watchers, so that editing one recomputes the other. Clicking the title runs saveAdhValues, which
 * shows a progress dialog and posts the values as request 1 from a new thread. onResponse matches
 * that ID, stores the returned configuration, notifies listeners and pops the fragment. The
 * progressDialog field is the shared state: onResponse acts only while it is non-null and showing.
 */
package nl.brivilio.receptenmaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import org.json.JSONObject;

public class AdhFragment extends Fragment implements View.OnClickListener, ResponseCallback {

    /**
     * Back stack name that goBack passes to popBackStack, so the pop only finds this screen if it
     * was added to the back stack under this same name.
     */
    protected static String fragmentTag = "ADHFragment";
    /**
     * Set by saveAdhValues and cleared by the dialog's click listener. onResponse treats a null or
     * hidden dialog as a save whose result is no longer wanted.
     */
    private AlertDialog progressDialog;

    public AdhFragment() {
    }




    /**
     * Derives natrium from the salt text with scaleDown. Does nothing while getView() returns null.
     */
    private void calculateNatriumFromSalt() {
        if( getView() == null) {
            return;
        }

        TextView tvSalt = (TextView)getView().findViewById(R.id.tvSalt);
        String salt = tvSalt.getText().toString();

        TextView tvNatrium = (TextView)getView().findViewById(R.id.tvNatrium);
        // Writing natrium fires the natrium watcher, but that watcher recomputes salt only while
        // natrium has focus, so the two fields do not keep updating each other.
        tvNatrium.setText(UiHelper.scaleDown(salt));
    }

    /**
     * Counterpart of calculateNatriumFromSalt: derives salt from natrium with scaleUp. Does
     * nothing while getView() returns null.
     */
    private void calculateSaltFromNatrium() {
        if( getView() == null ) {
            return;
        }
        TextView tvNatrium = getView().findViewById(R.id.tvNatrium);
        String natrium = tvNatrium.getText().toString();

        TextView tvSalt = getView().findViewById(R.id.tvSalt);
        // Mirror of calculateNatriumFromSalt. The salt watcher ignores this write unless salt has
        // focus, so there is no loop back.
        tvSalt.setText(UiHelper.scaleUp(natrium));
    }

    /**
     * POP_BACK_STACK_INCLUSIVE removes the entry named fragmentTag itself, together with any
     * entries added after it.
     */
    private void goBack() {
        // Pop this fragment off the back stack.
        getParentFragmentManager().popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void saveAdhValues() {
        // Send the changes. On success, the returned configuration is stored as the application
        // wide configuration.
        UiHelper.hideKeyboardFromView(getActivity(), getView());

        // Show a progress dialog while saving.
        progressDialog = RecipeHelper.showProgressDialog(getActivity(), "Bezig..", "Opslaan van gegevens..", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Clearing the field makes onResponse skip a request 1 result that arrives after
                // this listener ran.
                progressDialog = null;
            }
        }, false,true);


        // Form values are read and posted on a new thread. postWithDefaults gets this fragment as
        // the callback and request ID 1, which onResponse checks for.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Values are sent as raw field text without parsing, so an empty field goes out as
                // an empty string. Natrium is sent but salt is not, because salt is derived from
                // natrium.
                HashMap params = new HashMap();
                params.put("function", "setADHValues");

                EditText energyView = getView().findViewById(R.id.inputEnergy);
                params.put("energy", energyView.getText().toString());
                EditText natriumView = getView().findViewById(R.id.tvNatrium);
                params.put("natrium", natriumView.getText().toString());
                EditText proteinView = getView().findViewById(R.id.inputProtein);
                params.put("protein", proteinView.getText().toString());
                EditText carbohydrateView = getView().findViewById(R.id.inputCarbohydrates);
                params.put("carbohydrate", carbohydrateView.getText().toString());
                EditText sugarsView = getView().findViewById(R.id.inputSugars);
                params.put("sugars", sugarsView.getText().toString());
                EditText fatView = getView().findViewById(R.id.inputFat);
                params.put("fat", fatView.getText().toString());
                EditText saturatedFatView = getView().findViewById(R.id.inputSaturatedFat);
                params.put("saturatedFat", saturatedFatView.getText().toString());
                EditText dietaryFiberView = getView().findViewById(R.id.inputDietaryFiber);
                params.put("dietaryFiber", dietaryFiberView.getText().toString());

                RecipeHelper.postWithDefaults(getActivity(), AdhFragment.this, params, 1);
            }
        }).start();
    }

    @Override
    public void onResponse(HashMap params, int requestID) {
        // Only request 1, the save from saveAdhValues, is handled here; any other ID is ignored.
        if (requestID == 1) {
            // If the dialog was cleared or is no longer showing, the response is dropped entirely:
            // no error is shown and the fragment stays open.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                // Any status other than ok falls through to the generic error below, and the
                // fragment stays open.
                if (params.get("status").equals("ok")) {
                    JSONObject configuration = (JSONObject) params.get("configuration");


                    // The configuration is stored before the broadcast and the activity listener
                    // call, so both run after the new values are in place.
                    RecipeHelper.setConfiguration(getActivity(), configuration);
                    Intent i = new Intent("configurationUpdated");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

                    try {
                        ((ConfigUpdateListener) getActivity()).onConfigurationUpdated();
                    }
                    catch(ClassCastException cce) {
                        // The current context is not implementing the interface. Never mind.
                    }

                    // The fragment is popped only on success; the return skips the error dialog.
                    this.goBack();
                    return;
                }
                RecipeHelper.showUnknownError(getActivity());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        RecipeHelper.applyFontToViews(getActivity(), true, view.findViewById(R.id.tvADHTitle));
        RecipeHelper.applyRegularFont(getActivity()
                , view.findViewById(R.id.tvAdhExplain)
                , view.findViewById(R.id.tvADHInfo)
                , view.findViewById(R.id.tvADHWoman)
                , view.findViewById(R.id.tvADHMan)
                , view.findViewById(R.id.tvADHDefault)
                , view.findViewById(R.id.inputEnergy));

        // All four click targets route to onClick, which dispatches on the view ID.
        this.getView().findViewById(R.id.tvADHTitle).setOnClickListener(this);
        this.getView().findViewById(R.id.tvADHInfo).setOnClickListener(this);
        this.getView().findViewById(R.id.tvADHMan).setOnClickListener(this);
        this.getView().findViewById(R.id.tvADHWoman).setOnClickListener(this);

        final EditText energyView = getView().findViewById(R.id.inputEnergy);
        final EditText proteinView = getView().findViewById(R.id.inputProtein);
        final EditText natriumView = getView().findViewById(R.id.tvNatrium);
        final EditText carbohydrateView = getView().findViewById(R.id.inputCarbohydrates);
        final EditText sugarsView = getView().findViewById(R.id.inputSugars);
        final EditText fatView = getView().findViewById(R.id.inputFat);
        final EditText saturatedFatView = getView().findViewById(R.id.inputSaturatedFat);
        final EditText dietaryFiberView = getView().findViewById(R.id.inputDietaryFiber);
        final EditText saltView = getView().findViewById(R.id.tvSalt);

        // Each field takes the saved value, then falls back to the woman default, then to an empty
        // string. For example, with no energyADH and energyADHDefaultWoman of 2000, the energy
        // field shows 2000. Without a configuration, the layout's own text stays.
        JSONObject configuration = RecipeHelper.getConfiguration2(this.getActivity());
        if( configuration != null ) {
            energyView.setText(configuration.optString("energyADH", configuration.optString("energyADHDefaultWoman", "")));
            proteinView.setText(configuration.optString("proteinADH", configuration.optString("proteinADHDefaultWoman", "")));
            natriumView.setText(configuration.optString("natriumADH", configuration.optString("natriumADHDefaultWoman", "")));
            carbohydrateView.setText(configuration.optString("carbohydrateADH", configuration.optString("carbohydrateADHDefaultWoman", "")));
            sugarsView.setText(configuration.optString("sugarsADH", configuration.optString("sugarsADHDefaultWoman", "")));
            fatView.setText(configuration.optString("fatADH", configuration.optString("fatADHDefaultWoman", "")));
            saturatedFatView.setText(configuration.optString("saturatedFatADH", configuration.optString("saturatedFatADHDefaultWoman", "")));
            dietaryFiberView.setText(configuration.optString("dietaryFiberADH", configuration.optString("dietaryFiberADHDefaultWoman", "")));
        }

        // Salt is derived from the loaded natrium before any watcher is attached, so this setText
        // triggers no recalculation.
        saltView.setText(UiHelper.scaleUp(natriumView.getText().toString()));
        saltView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The focus check means only edits while salt has focus drive natrium. A setText
                // on salt from calculateSaltFromNatrium, made while salt lacks focus, does not
                // bounce back.
                if (saltView.hasFocus()) {
                    AdhFragment.this.calculateNatriumFromSalt();
                }
            }
        });

        natriumView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirror of the salt watcher: it recomputes salt only while natrium itself has
                // focus.
                if (natriumView.hasFocus()) {
                    AdhFragment.this.calculateSaltFromNatrium();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvADHTitle) {
            saveAdhValues();
            return;
        }

        if( view.getId() == R.id.tvADHInfo) {
            JSONObject configuration = RecipeHelper.getConfiguration2(getActivity());
            if (configuration != null) {
                // optString returns an empty string for a missing key, so no view intent is
                // started when the configuration has no URL.
                String url = configuration.optString("adhInfoUrl");
                if (url.length() > 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            }
            return;
        }

        // Replaces every field with the woman defaults; any key missing from the configuration
        // empties its field.
        if( view.getId() == R.id.tvADHWoman) {
            JSONObject configuration = RecipeHelper.getConfiguration2(getActivity());
            if (configuration != null) {
                ((EditText) this.getView().findViewById(R.id.inputEnergy)).setText(configuration.optString("energyADHDefaultWoman", ""));
                ((EditText) this.getView().findViewById(R.id.inputProtein)).setText(configuration.optString("proteinADHDefaultWoman", ""));
                // Natrium is kept in a variable so salt can be recomputed from it once all fields
                // are set. The natrium watcher would do this only if natrium had focus.
                EditText natriumView = this.getView().findViewById(R.id.tvNatrium);
                natriumView.setText(configuration.optString("natriumADHDefaultWoman", ""));
                ((EditText) this.getView().findViewById(R.id.inputCarbohydrates)).setText(configuration.optString("carbohydrateADHDefaultWoman", ""));
                ((EditText) this.getView().findViewById(R.id.inputSugars)).setText(configuration.optString("sugarsADHDefaultWoman", ""));
                ((EditText) this.getView().findViewById(R.id.inputFat)).setText(configuration.optString("fatADHDefaultWoman", ""));
                ((EditText) this.getView().findViewById(R.id.inputSaturatedFat)).setText(configuration.optString("saturatedFatADHDefaultWoman", ""));
                ((EditText) this.getView().findViewById(R.id.inputDietaryFiber)).setText(configuration.optString("dietaryFiberADHDefaultWoman", ""));

                // Update the salt field.
                ((EditText) getView().findViewById(R.id.tvSalt)).setText(UiHelper.scaleUp(natriumView.getText().toString()));
            }
            return;
        }

        // Same as the woman branch, but it reads the DefaultMan keys.
        if( view.getId() == R.id.tvADHMan) {
            JSONObject configuration = RecipeHelper.getConfiguration2(getActivity());
            if (configuration != null) {
                ((EditText) this.getView().findViewById(R.id.inputEnergy)).setText(configuration.optString("energyADHDefaultMan", ""));
                ((EditText) this.getView().findViewById(R.id.inputProtein)).setText(configuration.optString("proteinADHDefaultMan", ""));
                EditText natriumView = this.getView().findViewById(R.id.tvNatrium);
                natriumView.setText(configuration.optString("natriumADHDefaultMan", ""));
                ((EditText) this.getView().findViewById(R.id.inputCarbohydrates)).setText(configuration.optString("carbohydrateADHDefaultMan", ""));
                ((EditText) this.getView().findViewById(R.id.inputSugars)).setText(configuration.optString("sugarsADHDefaultMan", ""));
                ((EditText) this.getView().findViewById(R.id.inputFat)).setText(configuration.optString("fatADHDefaultMan", ""));
                ((EditText) this.getView().findViewById(R.id.inputSaturatedFat)).setText(configuration.optString("saturatedFatADHDefaultMan", ""));
                ((EditText) this.getView().findViewById(R.id.inputDietaryFiber)).setText(configuration.optString("dietaryFiberADHDefaultMan", ""));

                // Update the salt field.
                ((EditText) getView().findViewById(R.id.tvSalt)).setText(UiHelper.scaleUp(natriumView.getText().toString()));
            }
            return;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is ignored: entering always slides in from the right and leaving always slides
        // out to the right.
        return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_right : R.anim.slide_out_right);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_adh, container, false);
    }
}
