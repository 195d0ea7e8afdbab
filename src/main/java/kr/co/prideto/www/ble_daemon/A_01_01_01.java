/*
 * A settings fragment for the shock alert switches, the shock sensitivity and three battery
 * thresholds. onCreateView loads each widget from the Global singleton, and only after that
 * attaches the listeners, so filling the widgets triggers no writes. Each listener copies its new
 * value into Global and commits it at once to the "pref" SharedPreferences file under its own key.
 * The OK button saves the low-battery threshold once more and then replaces this fragment with a
 * new A_01_01.
 */
package kr.co.prideto.www.ble_daemon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class A_01_01_01 extends Fragment {
    Switch ShockAlertSwitch;
    Switch ShockAlertHornSwitch;
    TextView SensitiveText;
    SeekBar SensitiveSeekbar;
    Button OKButton;
    /**
     * Text fields for the three float thresholds. Each is written back on every edit that parses.
     */
    EditText LowBattThreshold_Edit, HighBattTempThreshold_Edit, MinBattLevelThreshold_Edit;
    private View mView;

    public A_01_01_01() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_a_01_01_01, container, false);
        ShockAlertSwitch = mView.findViewById(R.id.switch1);
        ShockAlertHornSwitch = mView.findViewById(R.id.switch2);
        SensitiveText = mView.findViewById(R.id.SensitiveThreshold_Text);
        LowBattThreshold_Edit = mView.findViewById(R.id.LowBattThreshold_Edit);
        HighBattTempThreshold_Edit = mView.findViewById(R.id.HighBattTempThreshold_Edit);
        MinBattLevelThreshold_Edit = mView.findViewById(R.id.MinBattLevelThreshold_Edit);
        SensitiveSeekbar = mView.findViewById(R.id.SensitiveSeekBar);
        OKButton = mView.findViewById(R.id.button_OK);
        ShockAlertSwitch.setChecked(Global.getInstance().m_bUseShockAlert);
        ShockAlertHornSwitch.setChecked(Global.getInstance().m_bUseShockAlertHorn);
        SensitiveSeekbar.setEnabled(Global.getInstance().m_bUseShockAlert);
        // Progress runs from 0 to 50 and is shown in tenths, so the display ranges from 0.0 to
        // 5.0.
        SensitiveSeekbar.setMax(50);
        // SeekBar clamps the value, so a stored 70 appears as 50 and the label below would still
        // read 7.0.
        SensitiveSeekbar.setProgress(Global.getInstance().m_SensitiveShock);

        // An int times 0.1f gives a float with one decimal. For example, 37 gives 3.7 and is shown
        // as "값 : 3.7".
        SensitiveText.setText("값 : "+String.format("%.1f", Global.getInstance().m_SensitiveShock * 0.1f));

        // Values are formatted to one decimal, so a stored 12 appears as "12.0".
        LowBattThreshold_Edit.setText(String.format("%.1f", Global.getInstance().m_LowBattAlertThreshold));
        HighBattTempThreshold_Edit.setText(String.format("%.1f", Global.getInstance().m_HighBattTempThreshold));
        MinBattLevelThreshold_Edit.setText(String.format("%.1f", Global.getInstance().m_MinBattLevelThreshold));

        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the text is empty or not a number, the Global value and the saved value are
                // left unchanged, but the switch back to the status screen still happens.
                try {
                    // The watcher below already saves this field on each edit, so this repeats the
                    // same write.
                    Global.getInstance().m_LowBattAlertThreshold = Float.parseFloat(LowBattThreshold_Edit.getText().toString());
                    SharedPreferences pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putFloat("LowBattAlertThreshold", Global.getInstance().m_LowBattAlertThreshold);
                    // commit writes to storage synchronously before it returns.
                    editor.commit();
                }catch(NumberFormatException e){
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, new A_01_01());
                ft.commit();
            }
        });

        // onTextChanged parses the whole field, not just the changed characters. While typing
        // "12", the value 1 is stored first and then 12. Clearing the field fails to parse, which
        // keeps the last good value.
        LowBattThreshold_Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    Global.getInstance().m_LowBattAlertThreshold = Float.parseFloat(LowBattThreshold_Edit.getText().toString());
                    SharedPreferences pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putFloat("LowBattAlertThreshold", Global.getInstance().m_LowBattAlertThreshold);
                    editor.commit();
                }catch(NumberFormatException e){
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The same pattern as the low-battery watcher, stored under "HighBattTempThreshold".
        HighBattTempThreshold_Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    Global.getInstance().m_HighBattTempThreshold = Float.parseFloat(HighBattTempThreshold_Edit.getText().toString());
                    SharedPreferences pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putFloat("HighBattTempThreshold", Global.getInstance().m_HighBattTempThreshold);
                    editor.commit();
                }catch(NumberFormatException e){

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The same pattern again, stored under "MinBattLevelThreshold".
        MinBattLevelThreshold_Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try{
                    Global.getInstance().m_MinBattLevelThreshold = Float.parseFloat(MinBattLevelThreshold_Edit.getText().toString());
                    SharedPreferences pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putFloat("MinBattLevelThreshold", Global.getInstance().m_MinBattLevelThreshold);
                    editor.commit();
                }catch(NumberFormatException e){

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        SensitiveSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                SensitiveText.setText("값 : "+String.format("%.1f", progress * 0.1f));
                Global.getInstance().m_SensitiveShock = progress;
                SharedPreferences pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("SensitiveShock", Global.getInstance().m_SensitiveShock);
                editor.commit();
            }

            @Override

            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        ShockAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning the switch off disables the seek bar, but the stored sensitivity is left
                // as it was.
                Global.getInstance().m_bUseShockAlert = isChecked;
                SensitiveSeekbar.setEnabled(Global.getInstance().m_bUseShockAlert);

                SharedPreferences pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("bUseShockAlert", Global.getInstance().m_bUseShockAlert);
                editor.commit();
                SensitiveSeekbar.setEnabled(Global.getInstance().m_bUseShockAlert);
            }
        });
        // The horn setting does not affect the seek bar. Its enabled state is reapplied from
        // m_bUseShockAlert, so this switch leaves it unchanged.
        ShockAlertHornSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Global.getInstance().m_bUseShockAlertHorn = isChecked;
                SensitiveSeekbar.setEnabled(Global.getInstance().m_bUseShockAlert);
                SharedPreferences pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("bUseShockAlertHorn", Global.getInstance().m_bUseShockAlertHorn);
                editor.commit();
                SensitiveSeekbar.setEnabled(Global.getInstance().m_bUseShockAlert);
            }
        });
        return mView;
    }

}
