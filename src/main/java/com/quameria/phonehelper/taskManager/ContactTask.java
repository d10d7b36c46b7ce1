/*
 * Reads the contact list only while READ_CONTACTS is held, saves it as the contacts result under
 * ACTION_CONTACTS_SESSION, and returns the same array.
 */
package com.quameria.phonehelper.taskManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.quameria.phonehelper.contacts.Contacts;

import org.json.JSONArray;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * contacts: the contact list, {contactId, name, number} a phone number.
 */
public class ContactTask extends BaseTask {

    public ContactTask(Context context, String connectModel) {
        super(context, connectModel);
    }

    @Override
    protected Object doTask() {
        // When the permission is missing, checkPermission gets the contact Intent with the read
        // label, and the task stops with null before querying Contacts.
        if (!checkPermission(Manifest.permission.READ_CONTACTS, new Intent(ACTION_PERMISS_CONTACT), "contacts", "read")) {
            return null;
        }
        JSONArray contacts = new Contacts(context).getAllContacts();
        saveResult("contacts", "contacts", ACTION_CONTACTS_SESSION, contacts.toString());
        return contacts;
    }
}
