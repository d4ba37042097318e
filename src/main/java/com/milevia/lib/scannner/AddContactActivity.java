/*
 * Shows a scanned address-book result as a read-only contact card and, when the button is pressed,
 * passes its fields to the result handler to create a contact. The caller hands over the parsed
 * result and the handler through the static fields set in startAddContactActivity. The inherited
 * onCreate then runs initView, initAction and initData in that order, so the views exist before
 * data fills them. initData copies the result's arrays into instance fields, and the click
 * listener later sends these to addContact along with values it reads straight from the result.
 */
package com.milevia.lib.scannner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.milevia.lib.scannner.result.ResultHandler;

public class AddContactActivity extends BaseActivity {
    private TextView tv_name;
    private LinearLayout ll_address;
    private LinearLayout ll_tels;
    private LinearLayout ll_emails;
    private LinearLayout ll_urls;
    private TextView tv_note;
    private TextView tv_company;
    private TextView tv_job;
    private Button btn_addcontact;
    /**
     * Static so the caller can hand over objects without putting them in the Intent. Both must be
     * set by startAddContactActivity before this activity is created, and are cleared in
     * onDestroy once the screen is finished (a recreated screen still reads them).
     */
    private static AddressBookParsedResult addressResult;
    private static ResultHandler resultHandler;
    private String[] addresses, addressesTypes, phoneNumbers, phoneNumberTypes, emails, eamilTypes, names, urls;
    private String note, company, job;

    /**
     * Sets both static fields before starting the screen so that initData finds them; finishing
     * the calling activity keeps the back button from returning to it.
     */
    public static void startAddContactActivity(Activity activity, AddressBookParsedResult result, ResultHandler handler) {
        addressResult = result;
        resultHandler = handler;
        Intent intent = new Intent(activity, AddContactActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_contact;
    }

    @Override
    public void initView() {
        setTvTitle("添加联系人");
        tv_name = findViewById(R.id.tv_name);
        tv_company = findViewById(R.id.tv_company);
        ll_address = findViewById(R.id.ll_address);
        tv_job = findViewById(R.id.tv_job);
        ll_tels = findViewById(R.id.ll_tels);
        ll_emails = findViewById(R.id.ll_emails);
        ll_urls = findViewById(R.id.ll_urls);
        tv_note = findViewById(R.id.tv_note);
        btn_addcontact = findViewById(R.id.btn_addcontact);
    }

    @Override
    public void initAction() {
        btn_addcontact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Some arguments are cached fields and others are read from addressResult at click
                // time, so addressResult must still be set when the button is pressed. The
                // arguments are positional, so their order must match the parameters of
                // addContact.
                resultHandler.addContact(names, addressResult.getNicknames(), addressResult.getPronunciation(), phoneNumbers, phoneNumberTypes, emails, eamilTypes, note, addressResult.getInstantMessenger(), addresses, addressesTypes,
                        company, job, urls, addressResult.getBirthday(), addressResult.getGeo());
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        addresses = addressResult.getAddresses();
        addressesTypes = addressResult.getAddressTypes();
        phoneNumbers = addressResult.getPhoneNumbers();
        phoneNumberTypes = addressResult.getPhoneTypes();
        emails = addressResult.getEmails();
        eamilTypes = addressResult.getEmailTypes();
        names = addressResult.getNames();
        urls = addressResult.getURLs();
        note = addressResult.getNote();
        company = addressResult.getOrg();
        job = addressResult.getTitle();
        // appendText joins the names into one string, e.g. {"Ann", "Lee"} becomes "Ann Lee " with
        // a trailing space, and a null or empty array becomes "".
        tv_name.setText(appendText(names));
        // A section gets rows only when its array is non-null and non-empty, because
        // addViewToContainer loops without a null check; an absent section leaves its container
        // empty.
        if (addresses != null && addresses.length > 0) {
            addViewToContainer(addresses, ll_address);
        }
        if (phoneNumbers != null && phoneNumbers.length > 0) {
            addViewToContainer(phoneNumbers, ll_tels);
        }
        if (emails != null && emails.length > 0) {
            addViewToContainer(emails, ll_emails);
        }
        if (urls != null && urls.length > 0) {
            addViewToContainer(urls, ll_urls);
        }
        tv_note.setText(note);
        tv_company.setText(company);
        tv_job.setText(job);
    }

    /**
     * Adds one TextView per entry, in array order. Views are appended, so calling this twice on
     * the same container would show each row twice.
     */
    private void addViewToContainer(String[] items, LinearLayout container) {
        for (String item : items) {
            TextView textView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setText(item);
            // Linkify.ALL turns phone numbers, emails and web addresses in the entry into links,
            // and LinkMovementMethod below makes those links respond to taps.
            textView.setAutoLinkMask(Linkify.ALL);
            textView.setLinkTextColor(getResources().getColor(R.color.light_blue));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setTextColor(getResources().getColor(R.color.contents_text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            container.addView(textView, params);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in BaseActivity, reports android.R.id.home; finishing
        // here closes the screen, so onDestroy then clears the static fields.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private String appendText(String[] datas) {
        if (datas == null || datas.length == 0) {
            return "";
        }
        // Appends a space after every item, the last one included.
        StringBuffer sbf = new StringBuffer();
        for (String item : datas) {
            sbf.append(item);
            sbf.append(" ");
        }
        return sbf.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static references when this screen is closed for good.
        if (isFinishing()) {
            addressResult = null;
            resultHandler = null;
        }
    }

}
