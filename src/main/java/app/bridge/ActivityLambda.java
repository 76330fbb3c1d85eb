/*
 * Implements two one-argument Kotlin callbacks for the host activity, chosen by kind. Kind 0
 * handles a back press by stepping back in WebView history, or by finishing the activity when
 * there is no history. Any other kind stores a newly received push token in the push preferences.
 * Both return Unit.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import tz.co.kiwelu.water.MainActivity;

// Back-press handling and storing a new push token.
public final class ActivityLambda extends Lambda implements Function1 {

    public final int kind;
    public final MainActivity activity;

    public ActivityLambda(MainActivity activity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity mainActivity;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter((OnBackPressedCallback) obj, "$this$addCallback");
                mainActivity = activity;
                // An uninitialised webView throws here rather than falling through to finish.
                WebView webView = mainActivity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                if (webView.canGoBack()) {
                    WebView historyView = mainActivity.webView;
                    if (historyView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    historyView.goBack();
                } else {
                    mainActivity.finish();
                }
                return Unit.INSTANCE;
            default:
                // The token must be non-null. It always overwrites fcm_token, while
                // fcm_token_registered is reset only when the value differs from the stored one,
                // including the first time, when nothing was stored. An equal token leaves the
                // flag unchanged, so AppWebViewClient, which reads the flag after each page load,
                // does not send it again.
                String token = (String) obj;
                mainActivity = activity;
                Intrinsics.checkNotNull(token);
                SharedPreferences prefs = mainActivity.getSharedPreferences("kiwelu_push", Context.MODE_PRIVATE);
                String old = prefs.getString("fcm_token", null);
                SharedPreferences.Editor edit = prefs.edit().putString("fcm_token", token);
                // A changed token has to be registered again.
                if (!Intrinsics.areEqual(old, token)) {
                    edit.putBoolean("fcm_token_registered", false);
                }
                edit.apply();
                return Unit.INSTANCE;
        }
    }

}
