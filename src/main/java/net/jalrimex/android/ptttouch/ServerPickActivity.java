/*
 * Lists every server of every configured system as one row and lets the user switch the active
 * server after confirming in a dialog. refreshList rebuilds the row labels and, in parallel,
 * rowSelections, so a tapped position maps to the same system and server pair by index. On
 * confirmation the chosen system's CA certificate is installed, the application switches its
 * selection, the socket service is stopped and started again, and a broadcast asks the activity
 * screen to refresh. The dialog reference is kept so it can be dismissed before a new one opens
 * and when the activity stops.
 */
package net.jalrimex.android.ptttouch;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.config.ServerListManager;
import net.jalrimex.ptt.core.android.network.PlatformTrustManager;
import net.jalrimex.ptt.core.android.service.SocketService;
import net.jalrimex.ptt.core.config.ServerEntry;
import net.jalrimex.ptt.core.config.SystemEntry;

public class ServerPickActivity extends AppCompatActivity {

    /**
     * Parallel to the adapter rows: index i holds the selection for label i, so both are rebuilt
     * together in refreshList.
     */
    private final List<ServerListManager.ActiveSelection> rowSelections = new ArrayList<>();

    private ArrayAdapter<String> adapter;
    /**
     * Confirmation dialog currently shown, or null after dismissSwitchDialog.
     */
    @Nullable
    private AlertDialog switchDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server_pick);
        MaterialToolbar toolbar = findViewById(R.id.toolbar_server_pick);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.nav_system);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        ListView serverList = findViewById(R.id.server_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        serverList.setAdapter(adapter);
        serverList.setOnItemClickListener((parent, view, position, id) -> {
            // Ignores clicks for positions that have no entry in rowSelections.
            if (position >= 0 && position < rowSelections.size()) {
                confirmSwitch(rowSelections.get(position));
            }
        });

        refreshList();
    }

    private void refreshList() {
        PttTouchApplication app = (PttTouchApplication) getApplication();
        ServerListManager manager = app.getServerListManager();
        ServerListManager.ActiveSelection active = manager.getActiveSelection();

        List<String> labels = new ArrayList<>();
        rowSelections.clear();
        for (SystemEntry system : manager.getSystemList()) {
            List<ServerEntry> servers = system.getServers();
            for (ServerEntry server : servers) {
                // A row counts as active only when both the system id and the server base URL
                // match; its label then ends in " *", e.g. "Sys — Main *".
                boolean isActive = active.system.getSystemId().equals(system.getSystemId())
                        && active.server.getBaseUrl().equals(server.getBaseUrl());
                String marker = isActive ? " *" : "";
                labels.add(system.getLabel() + " — " + server.getLabel() + marker);
                rowSelections.add(new ServerListManager.ActiveSelection(system, server));
            }
        }
        // Contents are replaced in place, so the ListView stays bound to the same adapter.
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }

    private void confirmSwitch(ServerListManager.ActiveSelection selection) {
        PttTouchApplication app = (PttTouchApplication) getApplication();
        ServerListManager.ActiveSelection active =
                app.getServerListManager().getActiveSelection();

        // Picking the pair that is already active only shows a toast; no dialog opens and nothing
        // restarts.
        if (active.system.getSystemId().equals(selection.system.getSystemId())
                && active.server.getBaseUrl().equals(selection.server.getBaseUrl())) {
            Toast.makeText(this, R.string.server_already_active, Toast.LENGTH_SHORT).show();
            return;
        }

        // Closes any earlier dialog so at most one confirmation is open.
        dismissSwitchDialog();
        switchDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.switch_server_title)
                .setMessage(getString(R.string.switch_server_message, selection.server.getLabel()))
                .setPositiveButton(R.string.switch_server_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Compares against the selection captured when the dialog was built; a
                        // server change inside the same system passes false.
                        boolean systemChanged = !active.system.getSystemId().equals(selection.system.getSystemId());
                        // The CA PEM is set before the selection switch and the service restart,
                        // so the new connection uses the chosen system's certificate.
                        PlatformTrustManager.setActiveSystemCaPem(selection.system.getCaCertPem());
                        app.switchActiveSelection(
                                selection.system.getSystemId(),
                                selection.server.getBaseUrl(),
                                systemChanged);
                        restartSocketService();
                        sendActivityRefresh();
                        Toast.makeText(ServerPickActivity.this, R.string.server_switched, Toast.LENGTH_SHORT).show();
                        // Rebuilds the rows so the " *" marker moves to the new selection.
                        refreshList();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void dismissSwitchDialog() {
        if (switchDialog != null) {
            if (switchDialog.isShowing()) {
                switchDialog.dismiss();
            }
            switchDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps the dialog from outliving the stopped activity.
        dismissSwitchDialog();
        super.onStop();
    }

    private void sendActivityRefresh() {
        Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT");
        // setPackage limits the broadcast to receivers inside this app.
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }

    private void restartSocketService() {
        // Stop and start go to the same service with different actions; the start is posted 250 ms
        // later on the main thread so it is sent after the stop request.
        Intent stopIntent = new Intent(this, SocketService.class);
        stopIntent.setAction("net.jalrimex.android.pttclient.action.stopforeground");
        startService(stopIntent);

        final Intent startedIntent = new Intent(this, SocketService.class);
        startedIntent.setAction("net.jalrimex.android.pttclient.action.startforeground");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // From API 26 on, startForegroundService is used; earlier versions use plain
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(startedIntent);
                } else {
                    startService(startedIntent);
                }
            }
        }, 250);
    }
}
