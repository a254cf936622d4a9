/*
 * Builds its layout in code: a read-only text box, a divider, a hint line, a microphone button and
 * a bar with cancel, clear and send buttons. The microphone first asks for the record-audio
 * permission through the optional PermissionRequest and then starts the platform SpeechRecognizer,
 * or stops it. The recogniser's final result goes to the CallBackListener, while the text box
 * changes only through refreshContent. stopListening and onError move to state 2 or 0 depending on
 * whether the box holds text. The recogniser is created on first use and destroyed when the view
 * leaves the window.
 */
package com.welbefen.kit.internal.im.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Speech input panel: tap the microphone and speak; the platform's speech recogniser turns the
 * speech into text, handed to the CallBackListener as it is recognised. States (setViewShow): 0
 * idle, 1 listening, 2 text entered (clear and send shown).
 */
public class SpeechInputView extends LinearLayout {

    public interface CallBackListener {
        /** Recognised text; isLast is true for the final result of an utterance. */
        void getReturnWords(String text, boolean isLast);

        void emptySpeechInput();

        void sendSpeechInput(String text);

        void cancelSpeech();

        void startEditSpeechInput(String text);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_LISTENING = 1;
    private static final int STATE_HAS_TEXT = 2;

    private final EditText contentEdit;
    private final View divideView;
    private final TextView hintView;
    private final ImageButton micButton;
    private final LinearLayout actionBar;
    private CallBackListener callBackListener;
    private PermissionRequest permissionRequest;
    private SpeechRecognizer recognizer;
    /**
     * Holds the last value passed to setViewShow; the mic button and stopListening read it to tell
     * whether listening is on.
     */
    private int state = STATE_IDLE;

    public SpeechInputView(Context context) {
        this(context, null);
    }

    public SpeechInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 12 dp in pixels, for example 36 at density 3; the divider below is a twelfth of that,
        // and at least one pixel high.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        contentEdit = new EditText(context);
        // Not focusable, so tapping it raises no keyboard; a tap instead hands the box's current
        // text to startEditSpeechInput.
        contentEdit.setFocusable(false);
        contentEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBackListener != null) {
                    callBackListener.startEditSpeechInput(contentEdit.getText().toString());
                }
            }
        });
        addView(contentEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        divideView = new View(context);
        divideView.setBackgroundColor(0xFFDDDDDD);
        addView(divideView, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, padding / 12)));

        hintView = new TextView(context);
        hintView.setPadding(0, padding, 0, padding / 2);
        addView(hintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        micButton = new ImageButton(context);
        micButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        micButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button both starts and stops: in the listening state it stops, and from
                // idle or the text state it starts listening again.
                if (state == STATE_LISTENING) {
                    stopListening();
                } else {
                    requestListening();
                }
            }
        });
        addView(micButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        actionBar = new LinearLayout(context);
        actionBar.setPadding(padding, padding, padding, padding);
        // The three buttons share the bar equally, each with zero width and weight 1.
        actionBar.addView(button(R.string.mx_cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopListening();
                if (callBackListener != null) {
                    callBackListener.cancelSpeech();
                }
            }
        }), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        actionBar.addView(button(R.string.mx_speech_input_clear, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear empties the box before notifying the callback and returning to idle, so
                // the box is empty when idle is shown.
                refreshContent("");
                if (callBackListener != null) {
                    callBackListener.emptySpeechInput();
                }
                setViewShow(STATE_IDLE);
            }
        }), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        actionBar.addView(button(R.string.mx_send, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops listening first, then sends whatever the box holds at that moment, which
                // may be empty.
                stopListening();
                if (callBackListener != null) {
                    callBackListener.sendSpeechInput(contentEdit.getText().toString());
                }
            }
        }), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(actionBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Starts idle: the hint asks for a tap, the mic is not selected and the action bar is
        // hidden.
        setViewShow(STATE_IDLE);
    }

    private Button button(int textId, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(textId);
        button.setOnClickListener(listener);
        return button;
    }

    public void setCallBackListener(CallBackListener callBackListener) {
        this.callBackListener = callBackListener;
    }

    public void setPermissionRequest(PermissionRequest permissionRequest) {
        this.permissionRequest = permissionRequest;
    }

    public void refreshContent(String content) {
        contentEdit.setText(content);
    }

    public void setContentEditTextInvisible() {
        contentEdit.setVisibility(View.GONE);
    }

    public void setDivideViewShownStatus(int visibility) {
        divideView.setVisibility(visibility);
    }

    /** Hides or shows the panel; hiding stops listening. */
    public void setViewVisibility(int visibility) {
        if (visibility != View.VISIBLE) {
            stopListening();
        }
        setVisibility(visibility);
    }

    public void setViewShow(int state) {
        this.state = state;
        // Any value other than 1 or 2 is shown as idle, and only state 2 shows the action bar.
        hintView.setText(state == STATE_LISTENING ? R.string.mx_speech_input_listening : R.string.mx_speech_input_tap_to_speak);
        micButton.setSelected(state == STATE_LISTENING);
        actionBar.setVisibility(state == STATE_HAS_TEXT ? View.VISIBLE : View.GONE);
    }

    private void requestListening() {
        // With no PermissionRequest set, listening starts at once without asking for the
        // permission.
        if (permissionRequest == null) {
            startListening();
            return;
        }
        permissionRequest.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionListener() {
            @Override
            public void onGranted() {
                startListening();
            }

            // A denial or a rationale request leaves the panel in its current state, and listening
            // does not start.
            @Override
            public void onDenied(List<String> deniedPermissions) {
            }

            @Override
            public void onShouldShowRationale(List<String> deniedPermissions) {
            }
        });
    }

    private void startListening() {
        // With no recognition service on the device, the tap does nothing and the state stays as
        // it was.
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            return;
        }
        // One recogniser is kept and reused across sessions, with its listener attached once;
        // onDetachedFromWindow destroys it and clears the field, so the next start creates a new
        // one.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(new Listener());
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Requests the free-form language model.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
        setViewShow(STATE_LISTENING);
    }

    private void stopListening() {
        // Both checks test for the listening state, so calling this while idle or in the text
        // state changes nothing.
        if (recognizer != null && state == STATE_LISTENING) {
            recognizer.stopListening();
        }
        if (state == STATE_LISTENING) {
            setViewShow(contentEdit.getText().length() > 0 ? STATE_HAS_TEXT : STATE_IDLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        super.onDetachedFromWindow();
    }

    private class Listener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            // Only the first candidate is used, and a missing or empty list is sent as an empty
            // string. This is the only call to getReturnWords in this class, always with isLast
            // true, because partial results are ignored.
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String text = texts == null || texts.isEmpty() ? "" : texts.get(0);
            setViewShow(STATE_HAS_TEXT);
            if (callBackListener != null) {
                callBackListener.getReturnWords(text, true);
            }
        }

        @Override
        public void onError(int error) {
            // Any recogniser error, whatever its code, ends listening and falls back to state 2 or
            // 0 depending on the box's text.
            setViewShow(contentEdit.getText().length() > 0 ? STATE_HAS_TEXT : STATE_IDLE);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
