/*
 * Tests ContactManager against the fake backend without any screen. Each test saves a user session
 * with an id, an email and a hashed password, builds a manager, and first runs the registrant
 * download, which must succeed. Further tasks run by name through executeTask, and their results
 * are read back from the manager's getters, the local Database and the backend's tables.
 */
package app.networking;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.DataRecord;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.AppTest;
import backend.Backend;
import database.Database;
import session.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ContactManager's rules: contacts synced from the backend, their order, pending requests, notes. */
public class ContactManagerTest extends AppTest {
    /**
     * Keeps each record's firstname in list order, so the assertions check order as well as
     * content.
     */
    private static List<String> firstNames(List<? extends DataRecord> contacts) {
        List<String> names = new ArrayList<>();
        for (DataRecord contact : contacts) names.add(contact.get("firstname"));
        return names;
    }

    private static ContactManager signedIn(String id, String email, String password) throws Exception {
        // The password goes through Backend.hash so the stored passhash matches what the fake
        // backend expects.
        UserSession.saveUser(TCApplication.getInstance(), new JSONObject().put("id", id).put("email", email).put("passhash", Backend.hash(password)));
        ContactManager manager = new ContactManager(TCApplication.getInstance());
        assertEquals("DOWNLOAD_REGISTRANT_SUCCESS", manager.executeTask("TASK_DOWNLOAD_REGISTRANT", null));
        return manager;
    }

    @Test
    public void connectionsComeFromTheBackendInTheirOrder() throws Exception {
        ContactManager manager = signedIn("701", "ana@example.org", "summit-ana");
        // The two getters return the same two connections in opposite orders.
        assertEquals(Arrays.asList("Cara", "Ben"), firstNames(manager.getConnectedContactsByName()));
        assertEquals(Arrays.asList("Ben", "Cara"), firstNames(manager.getConnectedContacts()));
        assertTrue(manager.hasConnectedContacts());
        assertEquals(0, manager.getPendingCount());
    }

    @Test
    public void aPendingRequestIsCountedAndAcceptingItConnects() throws Exception {
        ContactManager manager = signedIn("702", "ben@example.org", "summit-ben");
        // The expected status string is taken exactly as the manager returns it; afterwards the
        // pending request sits in the local contacts table with status pending.
        assertEquals("ERROR_GET_CONTACT_REQUEST_SUCCESS", manager.executeTask("TASK_GET_CONTACT_REQUEST", null));
        assertEquals(1, manager.getPendingCount());
        DataRecord request = Database.firstRow("contacts", "status = ?", "pending");
        assertEquals("cr-3", request.get("requestid"));

        // Accepting updates the backend request cr-3, but the connected list changes only after
        // TASK_CONTACT_GET downloads the contacts again.
        manager.executeTask("TASK_ACCEPT_REQUEST", request);
        assertEquals("accepted", backend.row("contactrequests", "id", "cr-3").get("status"));
        manager.executeTask("TASK_CONTACT_GET", null);
        assertEquals(Arrays.asList("Cara", "Ana"), firstNames(manager.getConnectedContactsByName()));
        assertEquals(0, manager.getPendingCount());
    }

    @Test
    public void theExportWritesTheConnectedContactsWithTheirNotesAsCsv() throws Exception {
        ContactManager manager = signedIn("701", "ana@example.org", "summit-ana");
        manager.saveNote("n1", "Ben Okafor", "Met at the keynote", "registrants", "702", "701", "g1", "19");
        // The export runs through the view model and writes ContactsExport.csv into the cache
        // directory without blocking this call, so the file is awaited until it has three lines.
        new com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel(TCApplication.getInstance()).exportEmail();
        java.io.File csv = new java.io.File(TCApplication.getInstance().getCacheDir(), "ContactsExport.csv");
        start.Start.await(() -> csv.exists() && lines(csv).size() == 3);
        // The header starts with a byte order mark and every field is double-quoted; a missing
        // title or note becomes an empty quoted field, and the saved note appears on its contact's
        // row.
        assertEquals(Arrays.asList("\uFEFF\"NAME\",\"EMAIL\",\"TITLE\",\"COMPANY\",\"NOTE\"",
                "\"Ben Okafor\",\"ben@example.org\",\"Analyst\",\"Okafor & Co\",\"Met at the keynote\"",
                "\"Cara Lindqvist\",\"cara@example.org\",\"\",\"Nordlab\",\"\""), lines(csv));
    }

    private static List<String> lines(java.io.File file) {
        try {
            return java.nio.file.Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // The checked IOException is turned into an AssertionError, so callers, including the
            // await condition, need not handle it.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aNoteIsKeptUpdatedAndRemovedOnTheBackend() throws Exception {
        ContactManager manager = signedIn("701", "ana@example.org", "summit-ana");
        manager.saveNote("n1", "Ben Okafor", "Met at the keynote", "registrants", "702", "701", "g1", "19");
        assertEquals("success", manager.addNoteToServer("n1", "Ben Okafor", "Met at the keynote", "registrants", "702", "701", "g1", "19"));
        // Saving and sending the same note id again leaves one backend note with the newer text,
        // so the second send updates rather than adds.
        manager.saveNote("n1", "Ben Okafor", "Send the slides", "registrants", "702", "701", "g1", "19");
        manager.addNoteToServer("n1", "Ben Okafor", "Send the slides", "registrants", "702", "701", "g1", "19");
        List<Map<String, String>> notes = backend.data().get("notes");
        assertEquals(1, notes.size());
        assertEquals("Send the slides", notes.get(0).get("message"));
        assertEquals("Send the slides", Database.getFirst("note", "guid", "g1").get("text"));

        // Removing by guid g1 deletes both the backend note and the local row.
        manager.removeNote("g1");
        assertTrue(notes.isEmpty());
        assertEquals(0, Database.count("note", "guid", "g1"));
    }
}
