/*
 * Polls a portal endpoint for the current account holder about every 15 minutes and posts one
 * notification when the fetched content changes. programar registers the persisted periodic job,
 * and onStartJob runs revisar on a background thread. revisar picks one of two endpoints by the
 * holder's prefix and reduces the response to a fingerprint. It then hashes that fingerprint with
 * SHA-256 and compares it with the hash stored per holder in the "avisos-movil" preferences. Only
 * a changed hash is saved and can notify, and the staff branch stays silent on a holder's first
 * hash.
 */
package app.garvotro.residentes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvisosMoviles extends JobService {
  static void programar(Context context) {
    JobScheduler agenda = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
    // getPendingJob exists only from API N, so on older versions schedule runs on every call and
    // replaces the job that has the same id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && agenda.getPendingJob(4301605) != null) return;
    agenda.schedule(new JobInfo.Builder(4301605, new ComponentName(context, AvisosMoviles.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(15L * 60L * 1000L)
        .setPersisted(true)
        .build());
  }

  @Override
  public boolean onStartJob(JobParameters parametros) {
    // onStartJob runs on the main thread, so the network work moves to a thread; returning true
    // keeps the job open until jobFinished.
    new Thread(() -> {
      try {
        revisar();
      } catch (Exception ignored) {
      }
      // Runs even after an exception, and false asks for no retry of this run while the periodic
      // schedule continues.
      jobFinished(parametros, false);
    }, "avisos-equipo").start();
    return true;
  }

  void revisar() throws Exception {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) return;
    String llave = Sincronizacion.llave(this);
    String titular = Sincronizacion.titular(llave);
    // An empty holder means nothing to check, so no request is made.
    if (titular.isEmpty()) return;
    boolean equipo = titular.startsWith("personal:");
    HttpURLConnection conexion = (HttpURLConnection) new URL("https://portal.example"
        + (equipo ? "/api/portal-personal/resumen-directo" : "/api/avisos-usuario?no_leidos=1")).openConnection();
    // A redirect returns a 3xx code, which the 200 check below drops.
    conexion.setInstanceFollowRedirects(false);
    conexion.setConnectTimeout(11000);
    conexion.setReadTimeout(15000);
    conexion.setRequestProperty("Authorization", "Bearer " + llave);
    try {
      if (conexion.getResponseCode() != 200) return;
      StringBuilder cuerpo = new StringBuilder();
      try (Reader in = new InputStreamReader(conexion.getInputStream(), StandardCharsets.UTF_8)) {
        char[] bloque = new char[4096];
        for (int leidos; (leidos = in.read(bloque)) != -1;) {
          // A body over 6 MiB ends the run before anything is parsed or stored.
          if (cuerpo.length() + leidos > 6 * 1024 * 1024) return;
          cuerpo.append(bloque, 0, leidos);
        }
      }
      JSONObject json = new JSONObject(cuerpo.toString());
      String huella;
      boolean hayNovedad;
      if (equipo) {
        JSONObject nomina = json.optJSONObject("pagos");
        JSONArray jornadas = json.optJSONArray("jornadas");
        huella = (nomina != null ? nomina.optString("roles", "") : "")
            + (jornadas != null && jornadas.length() > 0 ? jornadas.get(0).toString() : "");
        // Staff data always counts as news, so only a change in payroll roles or the first shift
        // decides whether to notify.
        hayNovedad = true;
      } else {
        JSONArray avisos = json.optJSONArray("avisos");
        hayNovedad = avisos != null && avisos.length() > 0;
        // For example, three notices with the first id "a7" give "a7|3", and an empty list gives
        // "".
        huella = hayNovedad ? avisos.optJSONObject(0).optString("id") + "|" + avisos.length() : "";
      }
      // A stored hash per holder lets the job notify only when the content changes.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      String firma = Base64.encodeToString(
          digest.digest(huella.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
      SharedPreferences memoria = getSharedPreferences("avisos-movil", MODE_PRIVATE);
      String anterior = memoria.getString(titular, null);
      // The key is read again, so a result fetched with a key that has since changed is discarded
      // without touching stored state.
      if (!llave.equals(Sincronizacion.llave(this)) || firma.equals(anterior)) return;
      memoria.edit().putString(titular, firma).apply();
      // The hash is saved before this check, so an empty list still resets the baseline and a
      // later notice will trigger.
      if (!hayNovedad || (equipo && anterior == null)) return;
      NotificationManager admin = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        admin.createNotificationChannel(
            new NotificationChannel("actualizaciones", "Actualizaciones de trabajo", NotificationManager.IMPORTANCE_DEFAULT));
      Notification.Builder noti = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(this, "actualizaciones") : new Notification.Builder(this);
      Intent apertura = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (apertura == null) return;
      // The fixed request code, together with notification id 7651, makes each new notice replace
      // the previous one.
      PendingIntent destino = PendingIntent.getActivity(this, 14, apertura,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      noti.setSmallIcon(android.R.drawable.ic_dialog_info)
          .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
          .setContentText("Tienes novedades en tu cuenta.")
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .setContentIntent(destino)
          .setAutoCancel(true);
      admin.notify(7651, noti.build());
    } finally {
      // Runs on every early return above as well.
      conexion.disconnect();
    }
  }

  @Override
  public boolean onStopJob(JobParameters parametros) {
    // Returning true asks the system to reschedule a run that was stopped early.
    return true;
  }
}
