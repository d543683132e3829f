/*
 * Sends the user's chosen interface language to the server for one session. The code is read from
 * private shared preferences, falls back to the device locale when nothing is stored, and is
 * resolved through Language with English as the final fallback. The web service proxy is built
 * once per instance from the shared Retrofit client. Failures are logged and turned into a normal
 * null result, so callers do not see an exception.
 */
package ro.calmevan.wistim.use_cases;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

import java9.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.locale.Language;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.LanguageWebService;
import ro.calmevan.wistim.services.requests.SetSessionLanguageBody;

public class SetSessionLanguageUseCase implements UseCase<SetSessionLanguageUseCase.Args, Void> {

    private static final String TAG = SetSessionLanguageUseCase.class.getSimpleName();

    private final Context context;
    private final LanguageWebService ws;

    public SetSessionLanguageUseCase(Context context) {
        this.context = context;
        this.ws = RetrofitClient.getClient().create(LanguageWebService.class);
    }

    public static class Args {
        private final String sessionId;

        public Args(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    @Override
    public CompletableFuture<Void> call(Args args) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.wistim.App.Language.Preferences", Context.MODE_PRIVATE);
        // If no language was ever stored, the device's default language is used; for example, a
        // French device yields "fr".
        final String language = sharedPreferences.getString("com.wistim.Selected.Language", Locale.getDefault().getLanguage());
        final Language fromCode = Language.fromCode(language);
        // A null from fromCode falls back to English.
        final Language lang = fromCode != null ? fromCode : Language.ENGLISH;
        // This upper-case copy is used only in log messages; the request body sends the code as
        // Language returns it.
        final String langCode = lang.getCode().toUpperCase(Locale.ROOT);
        final SetSessionLanguageBody body = new SetSessionLanguageBody(lang.getCode());
        // args must not be null, because its session id is read before the request is made.
        return ws.setSessionLanguage(body, args.getSessionId())
                .thenAccept(ignored -> Log.i(TAG, "Language updated to " + langCode))
                .exceptionally(e -> {
                    Log.e(TAG, "Language update to " + langCode + " failed", e);
                    return null;
                });
    }
}
