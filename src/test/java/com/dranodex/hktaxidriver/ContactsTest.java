/*
 * Checks that Common.getContacts turns each row the contacts provider returns into an
 * AndroidContact, in row order. It does so by registering a provider under the contacts authority
 * that answers every query with the same two rows for one person.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Common.getContacts: every phone and email row of the contacts provider. */
public class ContactsTest extends AppTest {
	/** The contacts provider, which Robolectric lacks: two rows of one person, in the columns asked for. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * The cursor takes its columns from the projection the caller passes, and
		 * MatrixCursor.addRow rejects a row whose length differs from the column count, so these
		 * six values assume getContacts asks for six columns.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor rows = new MatrixCursor(p);
			rows.addRow(new Object[] {Phone.CONTENT_ITEM_TYPE, "61234567", "2", null, "陳大文", "0"});
			rows.addRow(new Object[] {Email.CONTENT_ITEM_TYPE, "tai@example.org", "1", null, "陳大文", "0"});
			return rows;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void everyRowIsAContactTheFirstIncluded() {
		// The provider is registered before the call so that the queries from getContacts reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		List<AndroidContact> contacts = Common.getContacts(RuntimeEnvironment.getApplication());
		// Two rows give two contacts, and the phone row comes back at index 0, so the first row of
		// the cursor is not skipped.
		assertEquals(2, contacts.size());
		assertEquals("61234567 陳大文", contacts.get(0).data1 + " " + contacts.get(0).displayName);
		assertEquals("tai@example.org", contacts.get(1).data1);
	}
}
