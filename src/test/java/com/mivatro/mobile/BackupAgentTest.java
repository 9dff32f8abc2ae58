/*
 * Tests the app's BackupAgent under Robolectric, with Host.FileBackup standing in for the native
 * part of the file backup helpers. setUp resets Host and writes known bytes to the private key
 * file before each test. Each test sets preferences, runs onBackup into a shadow BackupDataOutput
 * and checks the entity keys it recorded. The first test then wipes the preferences and the key
 * file, feeds the same entities back through onRestore and checks that both return.
 */
package com.mivatro.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.mivatro.mobile.SettingsActivity.PreferenceKey;
import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.sync.BackupAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.FileBackup.class)
public class BackupAgentTest {

    /**
     * Static so that every backup and restore call in the JVM shares one descriptor, which is
     * opened once and never closed.
     */
    private static ParcelFileDescriptor state;
    private MivaTroApplication app;
    private File key;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = Host.app();
        key = RSAUtils.getPrivateKeyFile(app);
        // Plain known bytes are enough: Host.FileBackup copies the file byte for byte, and the
        // restore test compares against this same text.
        Files.write(key.toPath(), "KEY".getBytes(UTF_8));
    }

    /** The backup manager's part: creates the agent for the app. */
    private BackupAgent agent() {
        // Each call builds a fresh agent, so a restore shares no in-memory state with the agent
        // that made the backup.
        return Robolectric.buildBackupAgent(BackupAgent.class).create().get();
    }

    /** One state file, kept open: closing a ParcelFileDescriptor needs java.io opened to Robolectric. */
    private static ParcelFileDescriptor state() throws Exception {
        if (state == null) {
            state = ParcelFileDescriptor.open(File.createTempFile("state", null),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }
        return state;
    }

    private List<BackupDataEntity> backup() throws Exception {
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        // A null old state hands the helpers no earlier snapshot, so Host.FileBackup writes every
        // file that exists.
        agent().onBackup(null, data, state());
        return ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities();
    }

    private static List<String> keys(List<BackupDataEntity> entities) {
        List<String> keys = new ArrayList<String>();
        for (BackupDataEntity entity : entities) {
            keys.add(entity.key());
        }
        return keys;
    }

    @Test
    public void backsUpPreferencesAndOptedInKeyFileAndRestoresThemOnNewDevice() throws Exception {
        app.getPreferences().edit().putString(PreferenceKey.pref_google_account.name(), "ann@example.com")
                .putBoolean(PreferenceKey.pref_certificate_backup.name(), true).commit();
        List<BackupDataEntity> entities = backup();
        // The list fixes both the set of entities and their order, with the key file's entity
        // written before the preferences entity.
        assertEquals(Arrays.asList("certificate:private.pem", "preferences:hello-wifi"), keys(entities));

        // Clearing both stores plays a new device, so anything read back below can only have come
        // from the restore.
        app.getPreferences().edit().clear().commit();
        key.delete();
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : entities) {
            input.addEntity(entity);
        }
        agent().onRestore(input.build(), 1, state());

        assertEquals("ann@example.com", app.getPreferences().getString(PreferenceKey.pref_google_account.name(), null));
        assertEquals("KEY", new String(Files.readAllBytes(key.toPath()), UTF_8));
    }

    @Test
    public void keyFileIsLeftOutUnlessOptedIn() throws Exception {
        app.getPreferences().edit().putBoolean(PreferenceKey.pref_certificate_backup.name(), false).commit();
        // With the opt-in false, the key file is left out and only the preferences entity remains.
        assertEquals(Arrays.asList("preferences:hello-wifi"), keys(backup()));
    }
}
