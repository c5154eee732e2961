package sk.zalmezo.tmt.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that filters only once typing has paused. Each keystroke drops the pending
 * filtering and schedules a new one AUTOCOMPLETE_DELAY later, so typing a word asks the server
 * once, with the whole text, instead of once per key.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;

    // wait after the last keystroke, in milliseconds
    private static final int AUTOCOMPLETE_DELAY = 750;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        this.handler.removeMessages(MESSAGE_TEXT_CHANGED);
        this.handler.sendMessageDelayed(this.handler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), AUTOCOMPLETE_DELAY);
    }
}
