/*
 * Shows and edits the signed-in user's account details, including currency and country of
 * residence, and sends changes to the server. The constructor binds the views, fills them from
 * values saved in LoginUserInfo, then starts a profile fetch and a background country load.
 * Countries come from the local database; if it has none, they are fetched from the server,
 * stored, and read back. Both network results come back through onThreadCompleted, told apart by
 * thread id. Picks in the two list popups only change selection indexes, which updateUserInfoLive
 * reads when it builds the request.
 */
package com.zalmefen.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.ProgressDialogCustom;
import com.zalmefen.common.PutRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.models.CountryItemModel;
import com.zalmefen.sabbentertainer.AdaptorCountriesPopupListview;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.sabbentertainer.UserinfoUpdate;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click, list-item and request-completion listener for itself and for both popups it
 * creates, so every callback tells its source apart by comparing the view or thread id.
 */
public class MyInfoDialog extends Dialog implements View.OnClickListener, OnThreadCompleted, AdapterView.OnItemClickListener {

    /**
     * Request id for the profile fetch; it must differ from THREAD_UPDATE_INFO because both
     * requests report to the same onThreadCompleted.
     */
    private static final int THREAD_ID_GET_FULL_INFO = 1;
    private TextView tvBack;
    private Button btnUpdate, btnCountry, btnCurency;
    private EditText editTxtEmail, editTextLastName, editTextFirstName, editTextMobileNo;
    private CheckBox checkBoxSendMail;
    private AdaptorCountriesPopupListview countriesListAdaptor;
    private AdoptorCrunciesListview ccuriencesLsitviewAdaptor;
    private Dialog dialogCountries, dialogCurency;
    private ImageView dialogCountriesCloseImageView, dialogCurencyCloseImageView;
    private Button dialogCurncyDoneButton, dialogCountriesDoneButton;
    private ListView countriesListView, curencyListView;
    private DatabaseHandler databaseHandler;
    private ArrayList<CountryItemModel> countrisStringArrayList;
    private ProgressDialogCustom progressBarDialog;
    /**
     * Index into countrisStringArrayList; it stays 0 when the saved country is not found, so the
     * first country is then shown and sent.
     */
    private int selectedCountryPostion;
    /**
     * Index into arrayListCurrencies; -1 means no new pick, and getCurrencyCode then falls back to
     * the saved currency code.
     */
    private int selectedCurrenciesPostion = -1;
    private static final int THREAD_UPDATE_INFO = 0;
    /**
     * Built on the thread that runs the constructor, so messages sent from the country loader
     * thread run their button updates on that thread.
     */
    private Handler handlerCountryUpdate;
    /**
     * This list object is kept for the dialog's whole life and only cleared and refilled, because
     * the currency adapter is built over this same instance.
     */
    private ArrayList<JSONObject> arrayListCurrencies;
    private ProgressBar progressBarLoading;

    @SuppressLint("SimpleDateFormat")
    public MyInfoDialog(Context context) {
        // The layout must be set before setScreenViews calls findViewById, or every lookup finds
        // nothing.
        super(context, R.style.dialog_style_animation);
        setContentView(R.layout.layout_my_info_dialog);
        handlerCountryUpdate = new Handler(new HandlerCountryUpdate());
        countrisStringArrayList = new ArrayList<CountryItemModel>();
        setCanceledOnTouchOutside(true);
        arrayListCurrencies = new ArrayList<JSONObject>();
        // Binds the views before the two loads start, because both callbacks write into these
        // views.
        setScreenViews();
        try {
            // Resizes the window when the keyboard opens, so the edit fields stay reachable; any
            // failure is ignored.
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception e) {
        }
        // Runs after setScreenViews, which hides the progress bar; this call then shows it for the
        // length of the fetch.
        getUserProfileInfo();
        // Starts the country load last, once btnCountry exists for the handler to update.
        getCountries();

    }

    /**
     * method for calling the server to get the user profile info
     */
    @SuppressLint("InlinedApi")
    private void getUserProfileInfo() {
        try {
            // Sends the profile request with session token, user id and language as query
            // parameters; the reply arrives in onThreadCompleted under THREAD_ID_GET_FULL_INFO.
            PutRequestAsyncThread loginThread = new PutRequestAsyncThread(this,
                    null, WebservicesLinks.getProfileInfo(LoginUserInfo
                            .getUserID(getContext()))
                            + "?session_token="
                            + LoginUserInfo.getSessionToken(getContext())
                            + "&user_id="
                            + LoginUserInfo.getUserID(getContext())
                            + "&language="
                            + LoginUserInfo.getUserLanguage(getContext())
                            + "&wlcompany=" + "SAAB", THREAD_ID_GET_FULL_INFO);
            // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
            // lets this request run beside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loginThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                loginThread.execute((Void[]) null);
            }
            // onThreadCompleted hides this bar again once the profile reply arrives.
            progressBarLoading.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    private void setScreenViews() {
        tvBack = (TextView) findViewById(R.id.tv_popup_ok);
        tvBack.setOnClickListener(this);
        btnUpdate = (Button) findViewById(R.id.btn_update_my_info);
        btnUpdate.setOnClickListener(this);
        btnCountry = (Button) findViewById(R.id.btn_country);
        btnCountry.setOnClickListener(this);
        btnCurency = (Button) findViewById(R.id.btn_curecny);
        btnCurency.setOnClickListener(this);

        checkBoxSendMail = (CheckBox) findViewById(R.id.checkbox_send_email);
        editTextMobileNo = (EditText) findViewById(R.id.edittexxt_mobile_no);
        editTextFirstName = (EditText) findViewById(R.id.edittexxt_first_name);
        editTextLastName = (EditText) findViewById(R.id.edittexxt_last_name);
        editTxtEmail = (EditText) findViewById(R.id.edittexxt_email);
        progressBarLoading = (ProgressBar) findViewById(R.id.progressBar_lading_profile);
        // Stays hidden until getUserProfileInfo starts a fetch.
        progressBarLoading.setVisibility(View.GONE);
        setViewsValues();

    }

    /**
     * Replaces the currency list and marks the saved currency. For example, with entries whose ids
     * are A, B and C and a saved code of B, the position becomes 1. If nothing matches, the
     * position keeps its old value.
     */
    public void setCurencesValues(ArrayList<JSONObject> arraylitemp) {
        if (arraylitemp != null) {
            // Refills the existing list instead of swapping it, so an adapter already built over
            // it sees the new items after notifyDataSetChanged.
            arrayListCurrencies.clear();
            arrayListCurrencies.addAll(arraylitemp);
            if (ccuriencesLsitviewAdaptor != null) {
                ccuriencesLsitviewAdaptor.notifyDataSetChanged();
            }
        }
        // Run even when the argument is null, so the saved currency is still looked up in the
        // current list.
        String curec = LoginUserInfo.getCurrencyCode(getContext());
        for (int i = 0; i < arrayListCurrencies.size(); i++) {
            try {
                if (arrayListCurrencies.get(i).getString("id").equals(curec)) {
                    if (ccuriencesLsitviewAdaptor != null) {
                        ccuriencesLsitviewAdaptor.setSelectedCurency(i);
                    }
                    selectedCurrenciesPostion = i;
                    break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * load the country in background thread
     */
    private void getCountries() {
        // Reading the database off the UI thread keeps the dialog responsive; the result reaches
        // the views only through handlerCountryUpdate.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String currentCountry = LoginUserInfo
                            .getCountryOfRedes(getContext());
                    // Queries the database only when no countries are held yet. After
                    // UpdateCountreis has filled the list, calling this again only recomputes the
                    // selected index.
                    if (countrisStringArrayList == null
                            || countrisStringArrayList.size() == 0) {
                        if (databaseHandler == null) {
                            databaseHandler = new DatabaseHandler(getContext());
                        }
                        countrisStringArrayList = databaseHandler
                                .getCountries(LoginUserInfo
                                        .getSystemLanguage(getContext()));
                    }
                    // The list is null-checked because the database call may replace the empty
                    // list with whatever it returns.
                    if (countrisStringArrayList != null) {
                        for (int i = 0; i < countrisStringArrayList.size(); i++) {
                            if (countrisStringArrayList.get(i).getShortname()
                                    .equals(currentCountry)) {
                                // Matches on the short name, the same value updateUserInfoLive
                                // sends as country_of_residence.
                                selectedCountryPostion = i;
                                break;
                            }
                        }
                    }
                    // Posts even when nothing was found, so the handler can fall back to a server
                    // fetch.
                    handlerCountryUpdate.sendEmptyMessage(0);
                } catch (Exception e) {
                }

            }
        }).start();

    }

    /**
     * Sets the view from the saved values
     */
    private void setViewsValues() {
        try {

            // Fills the form from saved values; it runs at startup and again after the profile
            // reply has been stored.
            btnCurency.setText( LoginUserInfo.getCurrencyName(getContext()));
            editTextFirstName
                    .setText(LoginUserInfo.getFirstName(getContext()));
            editTextLastName.setText(LoginUserInfo.getLastName(getContext()));
            editTextMobileNo.setText(LoginUserInfo.getMobileNo(getContext()));
            editTxtEmail.setText(LoginUserInfo.getUserEmail(getContext()));
            // A saved do-not-email value of "1" ticks the box, which matches the "1"
            // updateUserInfoLive sends when the box is ticked.
            if (LoginUserInfo.getDoNotEmail(getContext()) != null
                    && LoginUserInfo.getDoNotEmail(getContext()).equals("1")) {
                checkBoxSendMail.setChecked(true);

            } else {
                checkBoxSendMail.setChecked(false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden after cancel, using the first-name field's window token.
        if (v == tvBack) {
            cancel();
            try {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(editTextFirstName.getWindowToken(), 0);
            } catch (Exception e) {
            }
        } else if (v == btnUpdate) {
            try {
                FlurryAgent.logEvent("EventAccountUpdateInformationInteraction");
            } catch (Exception e) {
            }
            updateUserInfoLive();
            try {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(editTextFirstName.getWindowToken(), 0);
            } catch (Exception e) {
            }
        } else if (v == btnCountry) {
            showCoutrySelectonDialog();
        } else if (v == dialogCountriesCloseImageView) {
            // Closing the country popup throws away any row picked in it and goes back to the
            // index of the saved country.
            selectedCountryPostion = getLastSelectedCountry();
            dialogCountries.dismiss();

        } else if (v == dialogCountriesDoneButton) {
            dialogCountries.dismiss();
            try {
                // The button text changes only on Done; setSelectedCountry later finds the
                // highlighted row by matching this text.
                btnCountry.setText(countrisStringArrayList.get(
                        selectedCountryPostion).getName());
            } catch (Exception e) {
            }
        } else if (v == btnCurency) {
            // Until setCurencesValues has supplied entries, a loading message is shown instead of
            // an empty popup.
            if (arrayListCurrencies == null || arrayListCurrencies.size() == 0) {
                new DialogCommon(getContext(), getContext().getResources().getString(R.string.loading)).show();
            } else {
                showCurencySelectonDialog();
            }
        } else if (v == dialogCurencyCloseImageView) {
            // Closing without Done resets the index to -1, so the update sends the saved currency
            // code.
            selectedCurrenciesPostion = -1;
            dialogCurency.dismiss();

        } else if (v == dialogCurncyDoneButton) {
            dialogCurency.dismiss();
            try {
                // Shows the translated name of the picked entry; if the index is still -1, get
                // throws and the button keeps its old text.
                btnCurency.setText(arrayListCurrencies.get(
                        selectedCurrenciesPostion).getString("translated_currency"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * gives the position of the saved country of residence
     */
    private int getLastSelectedCountry() {
        // Scans for the saved short name. If none matches, the method returns the current index
        // unchanged.
        try {
            String currentCountry = LoginUserInfo
                    .getCountryOfRedes(getContext());
            for (int i = 0; i < countrisStringArrayList.size(); i++) {
                if (countrisStringArrayList.get(i).getShortname()
                        .equals(currentCountry)) {
                    selectedCountryPostion = i;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return selectedCountryPostion;

    }

    /**
     * show the currency selection popup
     */
    private void showCurencySelectonDialog() {
        try {
            // The popup and its adapter are built once and reused, and the adapter shares
            // arrayListCurrencies, so later refills show up in it.
            if (dialogCurency == null) {
                dialogCurency = new Dialog(getContext(),
                        R.style.dialog_style_animation);
                dialogCurency.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogCurency.setContentView(R.layout.layout_countries_popup);
                ccuriencesLsitviewAdaptor = new AdoptorCrunciesListview(
                        getContext(), arrayListCurrencies);

            }
            // Views and listeners are looked up again on every show; this is harmless because the
            // popup instance is the same each time.
            curencyListView = (ListView) dialogCurency
                    .findViewById(R.id.listview_countries);
            curencyListView.setAdapter(ccuriencesLsitviewAdaptor);
            dialogCurencyCloseImageView = (ImageView) dialogCurency
                    .findViewById(R.id.imageview_close_popup_countries);
            ((TextView) dialogCurency.findViewById(R.id.textview_title)).setText(getContext().getResources().getString(R.string.currency_preference));
            dialogCurencyCloseImageView.setOnClickListener(this);
            dialogCurncyDoneButton = (Button) dialogCurency
                    .findViewById(R.id.btn_done);
            dialogCurncyDoneButton.setOnClickListener(this);
            curencyListView.setOnItemClickListener(this);
            // The highlighted row is the saved currency, not a pick the user made earlier and
            // closed without Done.
            String curec = LoginUserInfo.getCurrencyCode(getContext());
            for (int i = 0; i < arrayListCurrencies.size(); i++) {
                if (arrayListCurrencies.get(i).getString("id").equals(curec)) {
                    if (ccuriencesLsitviewAdaptor != null) {
                        ccuriencesLsitviewAdaptor.setSelectedCurency(i);
                    }
                    break;
                }
            }
            dialogCurency.show();

        } catch (Exception e) {
        }

    }

    /**
     * show the country selection popup
     */
    private void showCoutrySelectonDialog() {
        try {
            // With no countries loaded yet, the user gets a please-wait message and no popup
            // opens.
            if (countrisStringArrayList == null
                    || countrisStringArrayList.size() == 0) {
                new DialogCommon(
                        getContext(),
                        getContext().getResources().getString(
                                R.string.please_wait_countries)).show();
            } else {
                // Builds the popup, adapter and listeners once; the same class listens for close,
                // Done and row clicks.
                if (dialogCountries == null) {
                    dialogCountries = new Dialog(getContext(),
                            R.style.dialog_style_animation);
                    dialogCountries
                            .requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogCountries
                            .setContentView(R.layout.layout_countries_popup);
                    countriesListAdaptor = new AdaptorCountriesPopupListview(
                            getContext());
                    countriesListView = (ListView) dialogCountries
                            .findViewById(R.id.listview_countries);
                    countriesListView.setAdapter(countriesListAdaptor);
                    dialogCountriesCloseImageView = (ImageView) dialogCountries
                            .findViewById(R.id.imageview_close_popup_countries);
                    dialogCountriesCloseImageView.setOnClickListener(this);
                    dialogCountriesDoneButton = (Button) dialogCountries
                            .findViewById(R.id.btn_done);
                    dialogCountriesDoneButton.setOnClickListener(this);
                    countriesListView.setOnItemClickListener(this);

                }

                // The array is handed over on every show because UpdateCountreis may have replaced
                // the list object since the last time.
                countriesListAdaptor
                        .setCountriesArray(countrisStringArrayList);
                // Highlights the row whose name equals the button text and scrolls the list to it.
                setSelectedCountry();
                dialogCountries.show();
            }
        } catch (Exception e) {
        }

    }

    private void setSelectedCountry() {
        try {
            // Matching by display name means a button still showing other text highlights no row.
            CharSequence lectedCountryName = btnCountry.getText();
            for (int i = 0; i < countrisStringArrayList.size(); i++) {
                if (lectedCountryName.toString().equals(
                        countrisStringArrayList.get(i).getName())) {
                    if (countriesListAdaptor != null) {
                        countriesListAdaptor.setSelectedCountry(i);
                    }
                    countriesListView.setSelection(i);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * update the user Profile on the server
     */
    @SuppressLint("InlinedApi")
    private void updateUserInfoLive() {
        try {
            ArrayList<NameValuePair> valuesList = new ArrayList<NameValuePair>();

            // The currency comes from getCurrencyCode, so a pick confirmed in the popup wins over
            // the saved code.
            valuesList.add(new BasicNameValuePair("default_currency",
                    getCurrencyCode()));
            valuesList.add(new BasicNameValuePair("mobile_phone", editTextMobileNo.getText().toString().trim()));
            valuesList.add(new BasicNameValuePair("session_token", LoginUserInfo.getSessionToken(getContext())));
            valuesList.add(new BasicNameValuePair("user_id", LoginUserInfo.getUserID(getContext())));
            // The country is sent only when the button shows text, and it is read by index, not
            // from the button. For example, index 3 sends the short name of the fourth country.
            if (!btnCountry.getText().toString().trim().equals("")) {
                valuesList.add(new BasicNameValuePair("country_of_residence", countrisStringArrayList.get(selectedCountryPostion).getShortname()));
            }
            // A ticked box sends "1" and an unticked box sends "0"; no other value is sent.
            if (checkBoxSendMail.isChecked()) {
                valuesList.add(new BasicNameValuePair("do_not_email", "1"));
            } else {
                valuesList.add(new BasicNameValuePair("do_not_email", "0"));
            }

            // The reply to this update comes back under THREAD_UPDATE_INFO and is handled in
            // onThreadCompleted.
            PutRequestAsyncThread dataLoadThread = new PutRequestAsyncThread(this, valuesList, WebservicesLinks.getUpdateUserInfo(LoginUserInfo.getUserID(getContext()) + "?language=" + LoginUserInfo.getUserLanguage(getContext())) + "&wlcompany=" + "SAAB", THREAD_UPDATE_INFO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dataLoadThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                dataLoadThread.execute((Void[]) null);
            }
            // The progress dialog is created once and reused on later updates; onThreadCompleted
            // dismisses it.
            if (progressBarDialog == null) {
                progressBarDialog = new ProgressDialogCustom(getContext());
            }
            progressBarDialog.show();
        } catch (Exception e) {
        }

    }

    private String getCurrencyCode() {
        String s = "";
        try {
            // Returns the picked entry's id, or the saved code at -1. Any JSON or index error
            // leaves the empty string.
            if (selectedCurrenciesPostion != -1) {
                s = arrayListCurrencies.get(selectedCurrenciesPostion).getString("id");
            } else {
                s = LoginUserInfo.getCurrencyCode(getContext());
            }
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Finds the translated name for the saved code. If no entry matches, for example while the
     * list is still empty, the code itself is returned as the name.
     */
    private String getCurrencyName() {
        try {

            String selectedCurrencyCode = LoginUserInfo.getCurrencyCode(getContext());
            for (int i = 0; i < arrayListCurrencies.size(); i++) {
                if (arrayListCurrencies.get(i).getString("id").equals(selectedCurrencyCode)) {
                    return arrayListCurrencies.get(i).getString("translated_currency");
                }
            }

        } catch (Exception e) {
        }
        return LoginUserInfo.getCurrencyCode(getContext());
    }

    @Override
    public void onThreadCompleted(String output, int threadId) {
        // A failed update only dismisses the progress dialog and shows a message. A non-null reply
        // of any content counts as success.
        if (threadId == THREAD_UPDATE_INFO) {
            if (progressBarDialog != null) {
                progressBarDialog.dismiss();
            }
            if (output == null) {
                // not updated: the dialog stays open with what the user entered
                new DialogCommon(getContext(), getContext().getResources().getString(R.string.connection_down)).show();
                return;
            }
            try {
                FlurryAgent.logEvent("EventAccountUpdateInformationSuccess");
            } catch (Exception e) {
            }
            // Stores the currency before the dialog closes, so the broadcast that follows sees the
            // new values.
            setSelectedCurrencyName();
            // Constructed after the local currency is stored and before the dialog is cancelled.
            new UserinfoUpdate(getContext());
            this.cancel();
        } else if (threadId == THREAD_ID_GET_FULL_INFO) {
            // Stores the fetched profile, then refills the form from the stored values, so the
            // form and the saved state show the same data.
            LoginUserInfo.processCompleteInfo(output, getContext());
            setViewsValues();
            progressBarLoading.setVisibility(View.GONE);

        }

    }

    /**
     * Sets the code first and the name second, because getCurrencyName looks up the name from the
     * saved code.
     */
    private void setSelectedCurrencyName() {
        try {
            LoginUserInfo.setCurrencyCode(getCurrencyCode());
            LoginUserInfo.setCurrencyName(getCurrencyName());
            // Broadcasts this action after saving, so any listening receivers can react to the
            // currency change.
            Intent broadCastIntent = new Intent("com.zalmefen.sabbentertainer.currency.change");
            getContext().sendBroadcast(broadCastIntent);
        } catch (Exception e) {
        }

    }

    @Override
    public void onItemClick(AdapterView<?> listView, View container, int position, long id) {
        // A row click only records and highlights the pick; the button changes, and the pick is
        // confirmed, only on Done.
        if (listView == countriesListView) {
            selectedCountryPostion = position;
            if (countriesListAdaptor != null) {
                countriesListAdaptor.setSelectedCountry(position);
            }
        } else if (listView == curencyListView) {
            selectedCurrenciesPostion = position;
            if (ccuriencesLsitviewAdaptor != null) {
                ccuriencesLsitviewAdaptor.setSelectedCurency(position);
            }
        }

    }

    @SuppressLint("InlinedApi")
    protected void loadCountries() {
        try {
            // Fetches the country list in the system language. The anonymous callback ignores the
            // thread id, so 123456 only labels this request.
            PostGetRequestAsyncThread loginThread = new PostGetRequestAsyncThread(
                    new OnThreadCompleted() {

                        @Override
                        public void onThreadCompleted(String output, int threadId) {
                            // Parsing and storing the reply are moved off the callback thread into
                            // UpdateCountreis.
                            new Thread(new UpdateCountreis(output)).start();
                        }
                    }, null,
                    WebservicesLinks.getCountries() + "?language="
                            + LoginUserInfo.getSystemLanguage(EntertainerAppClass.getContext()) + "&wlcompany="
                            + "SAAB",
                    123456);
            // Chooses the executor by platform version, the same way the other two requests do.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loginThread.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                loginThread.execute((Void[]) null);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Runs on the handler's thread, after the loader thread has set the list and the index.
     */
    class HandlerCountryUpdate implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            try {
                if (countrisStringArrayList == null
                        || countrisStringArrayList.size() == 0) {
                    loadCountries();

                }
                // When the list is empty, get throws and the exception is swallowed; the button is
                // set on the next pass through the handler.
                btnCountry.setText(countrisStringArrayList.get(
                        selectedCountryPostion).getName());
            } catch (Exception e) {
            }

            return true;
        }

    }

    /**
     * Turns the server's country reply into database rows, then reloads the list and reruns the
     * selection logic.
     */
    class UpdateCountreis implements Runnable {

        private String result;

        public UpdateCountreis(String result) {
            this.result = result;
        }

        @Override
        public void run() {
            try {
                // The reply must be a JSON object with a "results" array. Anything else throws,
                // and nothing is stored.
                JSONObject obj = new JSONObject(result);
                JSONArray tempJsaonArray = obj.getJSONArray("results");
                if (databaseHandler == null) {
                    databaseHandler = new DatabaseHandler(getContext());
                }
                // Rows are stored under the current system language, the same key getCountries
                // reads back with.
                databaseHandler.addCountires(tempJsaonArray,
                        LoginUserInfo.getSystemLanguage(getContext()));
                countrisStringArrayList = databaseHandler
                        .getCountries(LoginUserInfo
                                .getSystemLanguage(getContext()));
                if (countriesListAdaptor != null) {
                    countriesListAdaptor
                            .setCountriesArray(countrisStringArrayList);
                }
                // Runs getCountries again with the list now filled, so it only recomputes the
                // saved index and posts to the handler, which sets the button text.
                getCountries();
                // Called here, the highlight matches only if the button already shows a country
                // name.
                setSelectedCountry();
            } catch (Exception e) {
            }
        }
    }
}
