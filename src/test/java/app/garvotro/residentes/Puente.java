/*
 * Base for the Robolectric tests. Before each test it installs AlmacenAndroid under the name
 * AndroidKeyStore, gives Robolectric a WebView package, and builds MainActivity through setup, so
 * actividad is created, started and resumed. Tests reach plug-ins with llamar, which posts a
 * message to Capacitor's androidBridge interface and idles the main looper until the matching
 * reply is evaluated. They run job services with correr, which waits on the real clock for
 * jobFinished. entrar, listas and error wrap llamar.
 */
package app.garvotro.residentes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.security.Security;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and calls the plug-ins as the web page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraServiceWorker.class)
public abstract class Puente {
    ActivityController<MainActivity> control;
    MainActivity actividad;
    private int llamadas;

    @Before
    public void iniciar() {
        // Security.addProvider does nothing when a provider of that name is already installed, so
        // any earlier one is removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AlmacenAndroid());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        control = Robolectric.buildActivity(MainActivity.class).setup();
        actividad = control.get();
    }

    /** Sends {"pluginId", "methodName", "options"} to the bridge and returns what reaches the page. */
    JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
        WebView vista = actividad.getBridge().getWebView();
        // Each call gets a new callbackId, so a reply to an earlier call that is still the last
        // evaluated script is not taken for this one.
        String id = String.valueOf(++llamadas);
        ((MessageHandler) shadowOf(vista).getJavascriptInterface("androidBridge")).postMessage(
            "{'callbackId':'" + id + "','pluginId':'" + plugin + "','methodName':'" + metodo + "','options':" + opciones + "}");
        // Up to 2000 rounds of 5 ms, about 10 s, before failing.
        for (int vuelta = 0; vuelta < 2000; vuelta += 1) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(vista).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                // 28 is the length of "window.Capacitor.fromNative(", and the last character
                // dropped is its closing parenthesis, leaving the reply's JSON.
                JSONObject respuesta = new JSONObject(js.substring(28, js.length() - 1));
                if (id.equals(respuesta.getString("callbackId"))) return respuesta;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("Sin respuesta a " + metodo);
    }

    /** Both lists through listas, as "id orden cuerpo" entries: "a1x,b2y|c0z". */
    String listas() throws Exception {
        JSONObject datos = llamar("TrabajoMovil", "cola", "{'accion':'listas'}").getJSONObject("data");
        return texto(datos.getJSONArray("cola")) + "|" + texto(datos.getJSONArray("rechazadas"));
    }

    /**
     * optLong gives 0 for an entry without orden, which is the 0 in an entry such as "c0z".
     */
    static String texto(JSONArray lista) throws Exception {
        StringBuilder texto = new StringBuilder();
        for (int i = 0; i < lista.length(); i += 1) {
            JSONObject op = lista.getJSONObject(i);
            texto.append(i > 0 ? "," : "").append(op.getString("id")).append(op.optLong("orden"))
                .append(op.getString("cuerpo"));
        }
        return texto.toString();
    }

    /** Signs in: stores the session token through the plug-in, as the page does. */
    void entrar(String token) throws Exception {
        llamar("SesionSegura", "guardar", "{'token':'" + token + "'}");
    }

    /** The message of a rejected call. */
    static String error(JSONObject respuesta) throws Exception {
        assertFalse(respuesta.getBoolean("success"));
        return respuesta.getJSONObject("error").getString("message");
    }

    /** Runs a job as Android does and returns whether jobFinished asked for a retry. */
    boolean correr(Class<? extends JobService> clase, int id) throws Exception {
        // Only the job id matters here; the other JobParameters fields are null, false or empty.
        JobService servicio = Robolectric.buildService(clase).create().get();
        servicio.onStartJob(new JobParameters(null, null, id, new PersistableBundle(), null, null, 0,
            false, false, false, null, null, null));
        ShadowJobService sombra = shadowOf(servicio);
        // Waits up to 4000 × 5 ms, about 20 s, for the job's own thread to call jobFinished.
        for (int vuelta = 0; vuelta < 4000 && !sombra.getIsJobFinished(); vuelta += 1) Thread.sleep(5);
        assertTrue(sombra.getIsJobFinished());
        return sombra.getIsRescheduleNeeded();
    }
}
