/*
 * Tests the notices job (AvisosMoviles, job id 4301605) against the portal lists that
 * ServidorPrueba serves. Each test signs in with a token the server issued, adds notices, payslips
 * or workdays on the server, and checks each run through revisar. Notification 7651 should appear
 * only when a run finds something newer than what the previous run saw. Permission is granted
 * before each test, and the server is stopped after it because each ServidorPrueba binds port 443.
 */
package app.garvotro.residentes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AvisosMovilesTest extends Puente {
    ServidorPrueba servidor;
    NotificationManager notificaciones;

    @Before
    public void conServidorYPermiso() throws Exception {
        servidor = new ServidorPrueba();
        notificaciones = (NotificationManager) actividad.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(actividad.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /** Clears the notice, runs the job once and returns the notice it posted, or null. */
    Notification revisar() throws Exception {
        // Cancelling first keeps a notice from an earlier run from passing as a new one.
        notificaciones.cancel(7651);
        // The job must finish without asking for a retry.
        assertFalse(correr(AvisosMoviles.class, 4301605));
        return shadowOf(notificaciones).getNotification(7651);
    }

    @Test
    public void usuarioRecibeUnAvisoPorCadaNovedad() throws Exception {
        entrar(servidor.emitir("erp", "3", "5"));
        assertNull(revisar());
        servidor.avisar("5", "a1");
        servidor.avisar("5", "a2");
        Notification aviso = revisar();
        assertEquals("Residentes", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tienes novedades en tu cuenta.", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
            shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());

        // The same two notices seen again post nothing; a third notice, a3, brings a notice back.
        assertNull(revisar());
        servidor.avisar("5", "a3");
        assertNotNull(revisar());
    }

    @Test
    public void personalGuardaUnaBaseYAvisaDeUnaJornadaNueva() throws Exception {
        entrar(servidor.emitir("personal", "3", "12"));
        servidor.rolDePago("12", "2026-11");
        servidor.jornada("12", "2026-12-15");
        // The first run keeps the existing payslip and workday as its base without posting, and
        // the second finds no change.
        assertNull(revisar());
        assertNull(revisar());
        servidor.jornada("12", "2026-12-16");
        assertNotNull(revisar());
    }

    @Test
    public void sinPermisoNoAvisa() throws Exception {
        shadowOf(actividad.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        entrar(servidor.emitir("erp", "3", "5"));
        servidor.avisar("5", "a1");
        // With POST_NOTIFICATIONS denied, even a new notice posts nothing.
        assertNull(revisar());
    }
}
