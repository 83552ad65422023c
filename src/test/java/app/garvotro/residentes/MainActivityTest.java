/*
 * Checks what starting MainActivity sets up: TrabajoMovil answers through the bridge, the notices
 * job 4301605 is scheduled, Sincronizacion.foreground follows pause and resume, and the resultado
 * call finishes the activity with a result.
 */
package app.garvotro.residentes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends Puente {
    @Test
    public void arrancaConLosPluginsYElTrabajoDeAvisos() throws Exception {
        JSONObject listas = llamar("TrabajoMovil", "cola", "{'accion':'listas'}");
        assertEquals("{\"cola\":[],\"rechazadas\":[]}", listas.getJSONObject("data").toString());
        JobScheduler agenda = (JobScheduler) actividad.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(agenda.getPendingJob(4301605));

        assertTrue(Sincronizacion.foreground);
        control.pause();
        assertFalse(Sincronizacion.foreground);
        control.resume();

        assertTrue(llamar("TrabajoMovil", "resultado", "{'id':'r1','resultado':{'ok':true}}").getBoolean("success"));
        assertTrue(actividad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(actividad).getResultCode());
        // The caller gets the id as given and the result object as JSON text.
        Intent datos = shadowOf(actividad).getResultIntent();
        assertEquals("r1", datos.getStringExtra("id"));
        assertEquals("{\"ok\":true}", datos.getStringExtra("resultado"));
    }
}
