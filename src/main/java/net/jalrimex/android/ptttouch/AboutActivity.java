/*
 * Builds an About screen that lists the claims of the bootstrap token payload from PasAttestation
 * as label/value rows. onCreate orders the payload keys with orderedKeys, then maps each key
 * through labelForKey and its value through formatClaimValue into one inflated row. A null or
 * empty payload gives a single "not available" row instead. Once every row is added, the last
 * row's divider is hidden so the list has no trailing line.
 */
package net.jalrimex.android.ptttouch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jalrimex.ptt.core.android.provisioning.PasAttestation;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity {
    /**
     * Display order for recognized claims; labelForKey has a label for each of these eleven names.
     */
    private static final List<String> KNOWN_CLAIM_ORDER = Arrays.asList("iss", "sub", "aud", "version", "commit", "buildVersion", "buildFingerprint", "iat", "nbf", "exp", "jti");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        MaterialToolbar toolbar = findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_about);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
        LinearLayout rows = findViewById(R.id.about_rows_container);
        JSONObject payload = PasAttestation.getBootstrapJwtPayload(this);
        if (payload == null || payload.length() == 0) {
            addRow(rows, getString(R.string.about_bootstrap_section_title), getString(R.string.about_bootstrap_not_available));
        } else {
            // opt passes the raw JSON value, so formatClaimValue can tell numbers, strings, nested
            // values and JSON null apart.
            for (String claim : orderedKeys(payload)) {
                addRow(rows, labelForKey(claim), formatClaimValue(claim, payload.opt(claim)));
            }
        }
        hideDividerOnLastRow(rows);
    }

    private void addRow(LinearLayout rows, String key, String value) {
        // Inflating with attachToRoot false applies the container's layout params, and the
        // explicit addView appends rows in call order.
        View row = LayoutInflater.from(this).inflate(R.layout.about_claim_row, rows, false);
        TextView keyView = row.findViewById(R.id.claim_label);
        TextView valueView = row.findViewById(R.id.claim_value);
        keyView.setText(key);
        valueView.setText(value);
        rows.addView(row);
    }

    private static void hideDividerOnLastRow(LinearLayout rows) {
        int count = rows.getChildCount();
        // Guards an empty container: a payload whose only name is an empty string produces no
        // rows.
        if (count <= 0) {
            return;
        }
        View lastRow = rows.getChildAt(count - 1);
        View divider = lastRow.findViewById(R.id.claim_divider);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }

    // Known claims first in a fixed order, then the remaining claims sorted by name.
    private static List<String> orderedKeys(JSONObject payload) {
        JSONArray names = payload.names();
        if (names == null || names.length() == 0) {
            return Collections.emptyList();
        }
        Set<String> all = new HashSet<>();
        for (int i = 0; i < names.length(); i++) {
            // Empty names are dropped; the HashSet also collapses duplicates.
            String key = names.optString(i, "");
            if (!key.isEmpty()) {
                all.add(key);
            }
        }
        List<String> out = new ArrayList<>();
        for (String key : KNOWN_CLAIM_ORDER) {
            // remove both tests presence and takes the key out of the set, so known claims are not
            // repeated in the sorted remainder. For example, names exp, zeta, iss, alpha come out
            // as iss, exp, alpha, zeta.
            if (all.remove(key)) {
                out.add(key);
            }
        }
        List<String> rest = new ArrayList<>(all);
        Collections.sort(rest);
        out.addAll(rest);
        return out;
    }

    private static String labelForKey(String key) {
        switch (key) {
            case "iss":
                return "Issuer";
            case "sub":
                return "Subject";
            case "aud":
                return "Audience";
            case "jti":
                return "JWT ID";
            case "iat":
                return "Issued at";
            case "nbf":
                return "Not before";
            case "exp":
                return "Expires at";
            case "version":
                return "Version";
            case "commit":
                return "Commit";
            case "buildVersion":
                return "Build version";
            case "buildFingerprint":
                return "Build fingerprint";
            // Unrecognized claims are shown under their raw key.
            default:
                return key;
        }
    }

    private static String formatClaimValue(String key, Object raw) {
        // A missing value and JSON null both show as a dash.
        if (raw == null || raw == JSONObject.NULL) {
            return "—";
        }
        // Timestamp claims are read as Unix seconds. A value of "1700000000" is multiplied by 1000
        // into milliseconds for Date, then formatted in the device locale at medium length. Zero,
        // negative or unparsable values fall through and show as plain text.
        if (("iat".equals(key) || "exp".equals(key) || "nbf".equals(key))) {
            long seconds = toUnixSeconds(raw);
            if (seconds > 0) {
                DateFormat dtf = DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.MEDIUM
                );
                return dtf.format(new Date(seconds * 1000L));
            }
        }
        // Nested arrays and objects show as their JSON text.
        if (raw instanceof JSONArray || raw instanceof JSONObject) {
            return raw.toString();
        }
        return String.valueOf(raw);
    }

    private static long toUnixSeconds(Object raw) {
        if (raw instanceof Number) {
            return ((Number) raw).longValue();
        }
        if (raw instanceof String) {
            try {
                return Long.parseLong((String) raw);
            } catch (NumberFormatException ignored) {
                // -1 marks the value as not a timestamp; the caller only formats values above
                // zero.
                return -1L;
            }
        }
        return -1L;
    }
}
