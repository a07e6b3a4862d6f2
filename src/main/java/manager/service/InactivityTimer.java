package manager.service;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

public class InactivityTimer extends CountDownTimer {
    public InactivityTimer(long millisInFuture, long countDownInterval, Context context) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        Log.d("BackMain", "ys---s----onAccessibilityEvent 时间到。。。");
    }
}
