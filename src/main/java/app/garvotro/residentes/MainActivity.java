package app.garvotro.residentes;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plug-ins must be registered before the bridge is created in super.onCreate.
        registerPlugin(SesionSegura.class);
        registerPlugin(TrabajoMovil.class);
        super.onCreate(savedInstanceState);
        AvisosMoviles.programar(this);
        // AvisosMoviles posts nothing without this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sync job stops while the app is in front.
        Sincronizacion.foreground = true;
    }

    @Override
    public void onPause() {
        Sincronizacion.foreground = false;
        super.onPause();
    }

    /** Hands the page's result to whoever started this activity, then closes it. */
    void respuesta(String id, JSObject resultado) {
        setResult(RESULT_OK, new Intent().putExtra("id", id).putExtra("resultado", resultado.toString()));
        finish();
    }
}
