/*
 * Runs distributor sign-up. On create it asks the API for the states and fills the state spinner.
 * Each state choice sets sid and loads that state's cities, and each city choice sets cid. Submit
 * works only while the terms box is checked (agreeFlag is 1). It then checks the fields in a fixed
 * order and sends them, cid and sid included, to the registration call. A success reply shows a
 * dialog and, three seconds later, opens LoginActivity and finishes this screen. A connectivity
 * receiver is registered in onStart and unregistered in onStop.
 */
package com.fendeno.emilocker.distributor.activity;

import app.distributor.ScreenLayoutHelper;

import receiver.ConnectivityReceiver;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.GeoModel;
import com.fendeno.emilocker.distributor.R;
import com.fendeno.emilocker.distributor.api.RegisterDistributorModel;
import com.fendeno.emilocker.distributor.api.RetrofitClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterDistributor extends AppCompatActivity {

      public Spinner city_spinner,state_spinner;

      CheckBox termscheckbox;

      /**
       * The whole string must be exactly ten digits: find() locates the first run of ten digits,
       * and the group must equal the input. For example, "98765432101" finds "9876543210", which
       * differs from the input, so it is rejected; "98765 43210" finds no ten-digit run and is
       * rejected too.
       */
      public static boolean isValidPhone(String phone){
            String REGEX = "\\d{10}";
            Pattern p = Pattern.compile(REGEX);
            Matcher m = p.matcher(phone);
            return m.find() && m.group().equals(phone);
      }

      /**
       * state_array holds the names shown by the state spinner, and states_model holds the
       * matching GeoModel objects in the same order. A spinner position therefore indexes both
       * lists; the city pair below works the same way. The adapters keep references to the name
       * lists, so the lists are cleared and refilled in place and the adapter is then notified.
       */
      private final List state_array = new ArrayList();
      private final List city_array = new ArrayList();
      private final List states_model  = new ArrayList();
      private final List city_model  = new ArrayList();
      private ArrayAdapter<String> state_array_adaptor;
      private ArrayAdapter<String> city_array_adaptor;

      AppLoader loader;
      /**
       * Ids of the chosen city and state. Each stays 0 until a spinner selection lands on a loaded
       * entry, and both are sent as they are on submit. When a new district list arrives, cid
       * follows the district the spinner then shows.
       */
      int cid = 0 , sid = 0;
      String name;
      String businessname;
      String email;
      /**
       * Set to 1 while the terms box is checked and 0 otherwise; submission is gated on it.
       */
      int agreeFlag = 0 ;
      String address , phone , pin;
      String password, confirmPassword;

      /**
       * Needs at least one digit, one uppercase letter and one of @#$%^&+=!, no whitespace
       * anywhere, and at least four characters. For example, "Ab1!" passes, while "ab1!" fails
       * because it has no uppercase letter.
       */
      public static boolean isStrongPassword(String p) {
            return Pattern.compile("^(?=.*[0-9])(?=.*[A-Z])(?=.*[@#$%^&+=!])(?=\\S+$).{4,}$").matcher(p).matches();
      }

      /**
       * Set to 1 by openLogin so repeated taps on the login text start only one navigation;
       * onRestart puts it back to 0.
       */
      int login_navigating = 0;

      TextInputEditText edtName,edtBussinessName,edtEmail,edtAddress,edtPhone,edt_pin,edt_password,edt_confirm_password;
      AppCompatButton btnSubmit;
      TextView TxtLogin , txtHelp;
      /**
       * Registered in onStart and unregistered in onStop, so it listens only while the screen is
       * started.
       */
      ConnectivityReceiver networkReceiver = new ConnectivityReceiver();

      private static void dismissDialog(Dialog dialog, View v) { dialog.dismiss(); }
      /**
       * Shows a white dialog with the given text; tapping the OK image dismisses it. It is used
       * for the terms alert, password errors and server or network failures.
       */
      public void showMessageDialog(String errorMessage) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.message_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            ImageView btnOk = dialog.findViewById(R.id.btn_ok);
            TextView txtMessage = dialog.findViewById(R.id.melssage_txt);
            txtMessage.setText(errorMessage);
            btnOk.setOnClickListener(v -> dismissDialog(dialog,v));
            dialog.show();
      }

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_register_distributor);
            ScreenLayoutHelper.setupEdgeToEdge(this);

            loader = new AppLoader(RegisterDistributor.this,getResources().getString(R.string.please_wait));

            ActionBar actionBar = getSupportActionBar();
            // Fails fast with an exception if the theme supplies no action bar, before
            // setDisplayOptions is called on it.
            Objects.requireNonNull(actionBar);
            // Passing only DISPLAY_SHOW_CUSTOM replaces all display options, so the default title
            // and home display are turned off.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);


            edtName = findViewById(R.id.name_edtxt);
            edtBussinessName = findViewById(R.id.business_name_edtxt);
            edtEmail = findViewById(R.id.emailedtxt);
            edtAddress = findViewById(R.id.address_edtxt);
            edtPhone = findViewById(R.id.phone_edtxt);
            TxtLogin = findViewById(R.id.already_txtlogin);
            txtHelp = findViewById(R.id.txt_help);
            btnSubmit = findViewById(R.id.btn_register);
            edt_confirm_password = findViewById(R.id.confirm_password);
            edt_password = findViewById(R.id.edtxt_password);
            termscheckbox = findViewById(R.id.checkbox_in_txt);

            city_spinner = findViewById(R.id.city_spinner);
            state_spinner = findViewById(R.id.state_spinner);
            // Both adapters start empty and fill only when the geo requests answer.
            state_array_adaptor = new ArrayAdapter(this,R.layout.spinner_dropdown, state_array);
            state_array_adaptor.setDropDownViewResource(R.layout.spinner_item);
            city_array_adaptor = new ArrayAdapter(this,R.layout.spinner_dropdown, city_array);
            city_array_adaptor.setDropDownViewResource(R.layout.spinner_item);
            state_spinner.setAdapter(state_array_adaptor);
            city_spinner.setAdapter(city_array_adaptor);
            int dropdownColor = ContextCompat.getColor(this, R.color.secondary);
            state_spinner.setPopupBackgroundDrawable(new ColorDrawable(dropdownColor));
            city_spinner.setPopupBackgroundDrawable(new ColorDrawable(dropdownColor));

            edt_pin = findViewById(R.id.pin_code_edittxt);

            // Asynchronous state request. On failure nothing changes, so the state spinner stays
            // empty and sid stays 0.
            RetrofitClient.getInstance().getApi().geo_states().enqueue(new Callback() {
                  @Override
                  public void onResponse(Call call, Response response) {
                        // Both lists are cleared together, so a second response cannot duplicate
                        // entries or shift names out of line with their models.
                        states_model.clear();
                        state_array.clear();
                        // A null body, as with an error status, leaves both lists empty.
                        if (response.body()!=null){
                              states_model.addAll((Collection) response.body());
                              for (Iterator it = states_model.iterator(); it.hasNext(); ) {
                                    GeoModel i = (GeoModel) it.next();
                                    state_array.add(i.getName());
                              }
                        }
                        state_array_adaptor.notifyDataSetChanged();
                  }

                  @Override
                  public void onFailure(Call call, Throwable t) { }
            });

            btnSubmit.setOnClickListener(RegisterDistributor.this::onSubmitClick);
            TxtLogin.setOnClickListener(RegisterDistributor.this::openLogin);
            termscheckbox.setOnCheckedChangeListener(RegisterDistributor.this::onTermsCheckedChanged);
            txtHelp.setOnClickListener(RegisterDistributor.this::showHelpDialog);

            // Each state selection within the loaded range records its id and requests that
            // state's cities. Because sid is updated at once, it always names the latest choice.
            state_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Guards against a position that has no loaded GeoModel behind it.
                        if (position >= 0 && position < states_model.size()){
                              GeoModel selectedState= (GeoModel) states_model.get(position);
                              sid = selectedState.getId();
                              // With quick changes, replies can arrive out of order. For example,
                              // if state 5 is picked and then state 9, a late reply for 5 finds
                              // sid == 9 and is ignored.
                              RetrofitClient.getInstance().getApi().geo_cities(sid)
                                  .enqueue(new Callback() {
                                        @Override
                                        public void onResponse(Call call, Response response) {
                                              // A late answer for a state no longer chosen is dropped.
                                              if (selectedState.getId() != sid) return;
                                              city_model.clear();
                                              city_array.clear();
                                              if (response.body() != null) {
                                                    city_model.addAll((Collection) response.body());
                                                    for (Iterator it = city_model.iterator(); it.hasNext(); ) {
                                                          GeoModel i = (GeoModel) it.next();
                                                          city_array.add(i.getName());
                                                    }
                                              }
                                              city_array_adaptor.notifyDataSetChanged();
                                              // Refilling the list may leave the spinner at the
                                              // same position without reporting a new selection,
                                              // so cid is read from whatever the spinner now
                                              // shows. For example, if position 0 stays selected,
                                              // cid becomes the id of the new list's first city;
                                              // an empty list or no selection gives 0.
                                              int shown = city_spinner.getSelectedItemPosition();
                                              cid = shown >= 0 && shown < city_model.size() ? ((GeoModel) city_model.get(shown)).getId() : 0;
                                        }

                                        @Override
                                        public void onFailure(Call call, Throwable t) {
                                              // A failed request for the current state empties the
                                              // city list and sets cid to 0, so no city from the
                                              // previous state is kept.
                                              if (selectedState.getId() != sid) return;
                                              city_model.clear();
                                              city_array.clear();
                                              city_array_adaptor.notifyDataSetChanged();
                                              cid = 0;
                                        }
                                  });
                        }
                  }

                  @Override
                  public void onNothingSelected(AdapterView<?> parent) { }
            });

            // Records the chosen city's id. Out-of-range positions leave cid unchanged.
            city_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position >= 0 && position < city_model.size()){
                              GeoModel selectedcity= (GeoModel) city_model.get(position);
                              cid = selectedcity.getId();
                        }
                  }

                  @Override
                  public void onNothingSelected(AdapterView<?> parent) { }
            });
      }

      /**
       * Registration starts only while the terms box is checked; otherwise the checkbox alert is
       * shown.
       */
      private void onSubmitClick(View view) {
            if(agreeFlag == 1){
                  submitRegistration();
            } else {
                  showMessageDialog(getResources().getString(R.string.checkbox_alert));
            }
      }

      /**
       * Opens LoginActivity as a new task and finishes this screen. The slide animation is set
       * after finish(), and the loader is shown and cancelled around the start.
       */
      private void openLogin(View view) {
            if (login_navigating ==0) {
                  login_navigating =1;
                  loader.show();
                  Intent loginIntent = new Intent(RegisterDistributor.this, LoginActivity.class);
                  loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(loginIntent);
                  finish();
                  overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                  loader.cancel();
            }
      }

      /**
       * Keeps agreeFlag in step with the checkbox and switches the submit button between its
       * filled and plain backgrounds.
       */
      private void onTermsCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked){
                  agreeFlag = 1;
                  btnSubmit.setBackground(getResources().getDrawable(R.drawable.bg_btn_fill));
            } else {
                  agreeFlag = 0;
                  btnSubmit.setBackground(getResources().getDrawable(R.drawable.bg_btn));
            }
      }

      private static void closeInfoDialog(Dialog dialog, View view) {
            dialog.dismiss();
      }

      /**
       * Opens the info dialog; its close button dismisses it.
       */
      private void showHelpDialog(View view) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.info_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            Button closeButton = dialog.findViewById(R.id.close_btn);
            closeButton.setOnClickListener(v -> closeInfoDialog(dialog,v));
            dialog.show();
      }

      /**
       * Reads every field trimmed, then checks them in a fixed order: name, business name, email
       * (empty, then pattern), phone (empty, then ten digits), address, pin (empty only), password
       * match, password strength. Only the first failure is reported. Field errors focus that
       * field and set its error, password errors use the message dialog, and the request is sent
       * only when every check passes.
       */
      private void submitRegistration(){
            name = edtName.getText().toString().trim();
            businessname = edtBussinessName.getText().toString().trim();
            email = edtEmail.getText().toString().trim();
            address = edtAddress.getText().toString().trim();
            phone = edtPhone.getText().toString().trim();
            password = edt_password.getText().toString().trim();
            confirmPassword = edt_confirm_password.getText().toString().trim();
            pin = edt_pin.getText().toString().trim();
            if (name.isEmpty()) {
                  edtName.requestFocus();
                  String error = getResources().getString(R.string.name_validation);
                  edtName.setError(error);
            } else if (businessname.isEmpty()) {
                  edtBussinessName.requestFocus();
                  String error = getResources().getString(R.string.businessname_validation);
                  edtBussinessName.setError(error);
            } else if (email.isEmpty()) {
                  edtEmail.requestFocus();
                  String error = getResources().getString(R.string.Email_Validation);
                  edtEmail.setError(error);
            }else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                  edtEmail.requestFocus();
                  String error = getResources().getString(R.string.valid_mail);
                  edtEmail.setError(error);
            } else if (phone.isEmpty()) {
                  edtPhone.requestFocus();
                  String error = getResources().getString(R.string.phone_validation);
                  edtPhone.setError(error);

            }else if (!isValidPhone(phone)) {
                  edtPhone.requestFocus();
                  String error = getResources().getString(R.string.valid_no);
                  edtPhone.setError(error);

            }else if (address.isEmpty()) {
                  edtAddress.requestFocus();
                  String error = getResources().getString(R.string.address_validation);
                  edtAddress.setError(error);

            } else if (pin.isEmpty()) {
                  edt_pin.requestFocus();
                  String error = getResources().getString(R.string.pin_validation);
                  edt_pin.setError(error);
            }
            else if(!password.equals(confirmPassword)){
                  showMessageDialog(getResources().getString(R.string.password_validation));
            }
            else if (!isStrongPassword(password)) {
                  showMessageDialog(getResources().getString(R.string.weak_pass));
            }
            else {
                  // The loader stays up until one of the callbacks below cancels it.
                  loader.show();
                  RetrofitClient.getInstance().getApi().register_distributor(name, businessname, email, phone, address, cid, sid, pin, password)
                      .enqueue(new Callback() {
                            // Called from the delayed runnable after a success: it closes the
                            // success dialog, then opens login as a new task and finishes this
                            // screen.
                            private void openLoginAfterDelay(Dialog dialog) {
                                  dialog.cancel();
                                  Intent loginIntent = new Intent(RegisterDistributor.this, LoginActivity.class);
                                  loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                  startActivity(loginIntent);
                                  finish();
                                  overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                  // The reply code is a string and is checked for null first,
                                  // because a switch on a null String throws.
                                  if (response.body()!=null && ((RegisterDistributorModel) response.body()).getCode() != null) {
                                        switch (((RegisterDistributorModel) response.body()).getCode()) {
                                              case "200":
                                                    loader.cancel();
                                                    final Dialog dialog = new Dialog(RegisterDistributor.this);
                                                    dialog.setContentView(R.layout.success_distributor_dialog);
                                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                    dialog.show();
                                                    // The three-second delay keeps the success dialog on
                                                    // screen before moving to login.
                                                    new Handler().postDelayed(() -> openLoginAfterDelay(dialog), 3000);
                                                    return;
                                              // For these three codes the server's own message is
                                              // shown.
                                              case "403":
                                              case "406":
                                              case "407":
                                                    loader.cancel();
                                                    showMessageDialog(((RegisterDistributorModel) response.body()).getMessage());
                                                    return;
                                        }
                                  }
                                  // An error status, an empty body or an unlisted code.
                                  loader.cancel();
                                  showMessageDialog(getResources().getString(R.string.something_went_wrong));
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                                  loader.cancel();
                                  showMessageDialog(getResources().getString(R.string.something_went_wrong));
                            }
                      });
            }
      }


      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
            // The toolbar's home item acts as the back button.
            if (item.getItemId() == android.R.id.home) {
                  onBackPressed();
                  return true;
            }
            return super.onOptionsItemSelected(item);
      }

      @Override
      public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }


      @Override
      protected void onRestart() {
            super.onRestart();
            // Coming back to this screen makes the login link usable again.
            login_navigating =0;
      }

      @Override
      protected void onStart() {
            // Listens for the platform connectivity broadcast. The receiver is registered as not
            // exported, so it is not open to other apps.
            IntentFilter intentFilter =new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            ContextCompat.registerReceiver(RegisterDistributor.this, networkReceiver ,intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            super.onStart();
      }

      @Override
      protected void onStop() {
            // Pairs with the registration in onStart; each start/stop cycle registers and
            // unregisters once.
            unregisterReceiver(networkReceiver);
            super.onStop();
      }
}
