/*
 * Turns a TimeZone into a signed hours:minutes offset string and sends it, together with the
 * current session token, through the Retrofit-backed RawTimeZoneWebService.
 */
package ro.calmevan.wistim.services;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import java9.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.requests.SetTimeZoneBody;

public class TimeZoneWebService {
    /**
     * Created once per instance from the shared Retrofit client.
     */
    private final RawTimeZoneWebService ws = RetrofitClient.getClient().create(RawTimeZoneWebService.class);

    public CompletableFuture<Void> setTimeZone(TimeZone timeZone) {
        // The offset is taken at the current instant, so it includes any daylight saving in force
        // now.
        int offset = timeZone.getOffset((new Date()).getTime());
        int hours = offset / 3600000;
        // Example: UTC-3:30 gives an offset of -12600000 ms. Hours are -3 because integer division
        // truncates toward zero, minutes are abs(-210) % 60 = 30, and the string is -03:30.
        int minutes = Math.abs((offset / 60000)) % 60;
        String offsetString = String.format(Locale.getDefault(), "%+03d:%02d", hours, minutes);
        SetTimeZoneBody body = new SetTimeZoneBody(offsetString);
        String token = WistimApp.connection.getToken();
        return ws.setTimeZone(body, token);
    }
}
