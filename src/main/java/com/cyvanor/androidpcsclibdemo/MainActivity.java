/*
 * Activity that lists the smart-card readers found by the PCSC library in a spinner, shows whether
 * the selected reader holds a card and its ATR, and sends hex APDUs typed by the user, logging
 * each command and response. onResume creates the PCSC object once and runs init while it knows no
 * terminals, and onPause closes it. PCSC reports reader-list and card-status changes through the
 * two callback methods, which move their UI updates onto the UI thread. mSelectedTerminal is
 * shared state: the spinner listener and onTerminalListChange set it, and onSendApdu uses it.
 */
package com.cyvanor.androidpcsclibdemo;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvanor.androidpcsclib.ATR;
import com.cyvanor.androidpcsclib.Card;
import com.cyvanor.androidpcsclib.CardTerminal;
import com.cyvanor.androidpcsclib.CommandAPDU;
import com.cyvanor.androidpcsclib.PCSC;
import com.cyvanor.androidpcsclib.ResponseAPDU;
import com.cyvanor.androidpcsclib.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PCSC.PCSCCallbackInterface {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Gates only the Log.d calls; Log.i and Log.e messages are always written.
     */
    private static final Boolean DEBUG = true;

    private PCSC mPCSC = null;

    private CardTerminal mSelectedTerminal;
    private Context mContext;

    private Spinner mSpinnerReaders;
    private TextView mStatus;
    private TextView mAtr;
    private TextView mLogTerminal;

    private Button mButtonSend;
    private EditText mEditTextApdu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(DEBUG) Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;

        mSpinnerReaders = findViewById(R.id.spinnerReaders);

        mStatus = findViewById(R.id.status);
        mAtr = findViewById(R.id.atr);
        mEditTextApdu = findViewById(R.id.editTextApdu);
        mButtonSend = findViewById(R.id.buttonSend);
        mLogTerminal = findViewById(R.id.logTerminal);
        mLogTerminal.setMovementMethod(new ScrollingMovementMethod());

        mSpinnerReaders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if(DEBUG) Log.d(TAG, "onItemSelected: " + position);
                // The spinner position indexes getTerminals() directly, which works because the
                // adapter is built from the names of that list in the same order.
                mSelectedTerminal = mPCSC.getTerminals().get(position);

                // No card event arrives when the user only switches readers, so status, ATR and
                // the send button are refreshed here by hand.
                onCardStatusChange(mSelectedTerminal, mSelectedTerminal.isCardPresent());
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                Log.i(TAG, "onNothingSelected");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(DEBUG) Log.d(TAG, "onResume");

        // The UI starts in the no-card state so nothing from before the pause is shown until a
        // status update arrives.
        mButtonSend.setEnabled(false);
        mAtr.setText(null);
        mStatus.setText(R.string.card_not_present);

        if(mPCSC == null) {
            Log.i(TAG, "Creating SC_PCSC ");
            mPCSC = new PCSC(this);
            mPCSC.enableCCIDLogs(true);
        }

        // init runs only while no terminal is known, so a resume that already lists readers skips
        // registration.
        if(mPCSC.getTerminals().isEmpty())
        {
            Log.i(TAG, "Registering devices ");
            mPCSC.init();

            if(mPCSC.getTerminals().isEmpty()) {
                Log.i(TAG, "No reader found");
                Toast.makeText(this,"No reader found", Toast.LENGTH_SHORT).show();
            }
            else {
                Log.i(TAG, "Reader found");

                // onResume runs on the UI thread, where runOnUiThread executes the Runnable at
                // once, so mSelectedTerminal is already set to the first terminal before the next
                // line reads it.
                onTerminalListChange(mPCSC.getTerminals());

                onCardStatusChange(mSelectedTerminal, mSelectedTerminal.isCardPresent());
            }
        }
    }

    @Override
    public void onPause(){
        if(DEBUG) Log.d(TAG, "onPause");

        if(mPCSC != null) {
            mPCSC.close();
        }
        super.onPause();
    }

    @Override
    public void onTerminalListChange(List<CardTerminal> cardTerminals) {
        Log.i(TAG, "onTerminalListChange");

        // The names are gathered into a final list so the Runnable can capture them for the
        // adapter.
        final List<String> cardTerminalsNames = new ArrayList<>();
        for(CardTerminal cardTerminal : cardTerminals)
        {
            cardTerminalsNames.add(cardTerminal.getName());
        }

        runOnUiThread(new Runnable() {
            public void run() {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, cardTerminalsNames);

                mSpinnerReaders.setAdapter(adapter);

                // An existing selection is kept; only when none exists does the first terminal
                // become selected.
                if(mSelectedTerminal == null) {
                    if(!cardTerminalsNames.isEmpty()) {
                        mSelectedTerminal = mPCSC.getTerminals().get(0);
                    }
                }
                // With no readers left, the selection is dropped and the UI returns to the no-card
                // state with sending disabled.
                if(cardTerminalsNames.isEmpty()) {
                    mSelectedTerminal = null;
                    mStatus.setText(R.string.card_not_present);
                    mAtr.setText(null);
                    mButtonSend.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onCardStatusChange(final CardTerminal cardTerminal, final Boolean isCardPresent) {
        Log.i(TAG, "onCardStatusChange " + cardTerminal.getName() + " " + isCardPresent);

        runOnUiThread(new Runnable() {
            public void run() {
                String currentCardTerminalName = (String) mSpinnerReaders.getSelectedItem();

                // Events for a reader other than the one shown in the spinner, or with none shown,
                // are ignored.
                if(cardTerminal.getName().equals(currentCardTerminalName)) {
                    if (isCardPresent) {
                        mStatus.setText(R.string.card_present);

                        ATR atr = cardTerminal.getATR();
                        // A null or zero-length ATR leaves the ATR field blank instead of showing
                        // an empty value.
                        if(atr != null && atr.getBytes().length > 0) {
                            mAtr.setText(atr.toString());
                        } else {
                            mAtr.setText(null);
                        }
                        // Sending is allowed only while the shown reader reports a card.
                        mButtonSend.setEnabled(true);
                    } else {
                        mStatus.setText(R.string.card_not_present);
                        mButtonSend.setEnabled(false);
                        mAtr.setText(null);
                    }
                }
            }
        });
    }

    public void onClearTerminal(View view) {
        Log.i(TAG, "onClearTerminal");
        mLogTerminal.setText("");
    }

    public void onSendApdu(final View view) {
        Log.i(TAG, "onSendApdu");

        final Card card =  mSelectedTerminal.connect("*");
        final String hexCmd = mEditTextApdu.getText().toString();

        try {
            // All whitespace is removed first, so "00 A4 04 00" becomes "00A40400" before hex
            // decoding; input that fails with either caught exception is reported by a toast
            // instead of being sent.
            final CommandAPDU commandAPDU = new CommandAPDU(Utils.hexStringToByteArray(hexCmd.replaceAll("\\s+","")));

            // The command is logged before transmission, so a line starting with ">" appears even
            // if no response follows.
            mLogTerminal.append("> " + Utils.bytesToHex(commandAPDU.getBytes()) + "\n");

            // transmit runs on a worker thread to keep the UI thread free, and view.post hands the
            // response back to the UI thread because the TextView may only be changed there.
            new Thread(new Runnable() {
                public void run() {
                    final ResponseAPDU response = card.getBasicChannel().transmit(commandAPDU);
                    view.post(new Runnable() {
                        public void run() {
                            mLogTerminal.append("< " + Utils.bytesToHex(response.getBytes()) + "\n");

                            if(DEBUG) {
                                Log.d(TAG, response.toString());
                            }
                        }
                    });
                }
            }).start();


        }
        catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            Log.e(TAG, "Invalid APDU", e);
            Toast.makeText(this, "Invalid APDU", Toast.LENGTH_SHORT).show();
        }
    }
}
