/*
 * Lists the device's contacts so the user can pick one and give it the ringtone URI passed as the
 * starting intent's data. onCreate builds a cursor adapter over the contacts provider, with a view
 * binder that turns the ringtone and starred columns into show/hide icons. Typing in the search
 * box swaps in a name-filtered cursor. Tapping a row writes the custom ringtone to that contact,
 * reports success through MainActivity's dialog and closes the screen. The list, the filter and
 * the click handler all share the adapter's current cursor.
 */
package com.briravik.smsringtones;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

public class ChooseContactActivity extends ListActivity implements TextWatcher
{
	/**
	 * Read from the launching intent in onCreate and turned into a string when a row is tapped.
	 */
	private Uri mRingtoneUri;  
	private SimpleCursorAdapter mAdapter;
	/**
	 * Stays null when the layout has no search box, and then no filtering is wired up.
	 */
	private TextView mFilter;


	@Override 
	public void onCreate(Bundle savedInstanceState)  
	{  
		super.onCreate(savedInstanceState);

		setTitle(R.string.setcontact);

		Intent intent = getIntent();  
		mRingtoneUri = intent.getData(); 

		setContentView(R.layout.choose_contact);
		
		try
		{
			// A SecurityException here, such as missing contacts permission, leaves the list
			// without an adapter: the error is shown and the search box is not wired up.
			mAdapter = new SimpleCursorAdapter
			(  this,  
					R.layout.contact_row,  
					createCursor(""),  
					new String[] {ContactsContract.Data.CUSTOM_RINGTONE, ContactsContract.Data.STARRED, ContactsContract.Data.DISPLAY_NAME},  
					new int[] {R.id.row_ringtone, R.id.row_starred, R.id.row_display_name} 
			);
			
			
			mAdapter.setViewBinder
			( 
					new SimpleCursorAdapter.ViewBinder()
					{
						// Returning true for the ringtone and starred columns stops the adapter's
						// default text binding for them. Returning false for the display name lets
						// the adapter set it as text. INVISIBLE hides an icon but keeps its space,
						// so rows stay aligned.
						public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex)
						{
							String columnName = aCursor.getColumnName(aColumnIndex);
							String strVal = aCursor.getString(aColumnIndex);
							
							if (columnName.equals(ContactsContract.Data.CUSTOM_RINGTONE))
							{
								if (strVal != null && strVal.length() > 0)
								{
									aView.setVisibility(View.VISIBLE);
								}
								else
								{
									aView.setVisibility(View.INVISIBLE);
								}
								return true;
							}
							else if (columnName.equals(ContactsContract.Data.STARRED))
							{
								// The starred column comes back as a string: "1" shows the star,
								// while "0" or null hides it.
								if (strVal != null && strVal.equals("1"))
								{
									aView.setVisibility(View.VISIBLE);
								}
								else
								{
									aView.setVisibility(View.INVISIBLE);
								}
								return true;
							}
							else
							{
								return false;
							}
						}
					} 
			);
			
			setListAdapter(mAdapter);  

			ListView listView = getListView();  

			listView.setOnItemClickListener
			( 
					new AdapterView.OnItemClickListener() 
					{  
						public void onItemClick(AdapterView parent, View view, int position, long id) 
						{  
							assignRingtoneToContact(position);  
						}
					} 
			); 
		}
		catch(SecurityException e)
		{
			Toast.makeText(this, getResources().getText(R.string.default_error), Toast.LENGTH_SHORT).show();
			return;
		}

		// text filter
		mFilter = findViewById( R.id.search_filter );
		if( mFilter != null )
		{
			mFilter.addTextChangedListener( this );
		}
	}  

	@Override
	protected void onDestroy()
	{
		if (mAdapter != null)
		{
			// changeCursor closes the adapter's current cursor, so the contacts query is released
			// with the screen.
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	private boolean isEclairOrLater() 
	{
		return true;
	}

	private Uri getContactContentUri() 
	{
		if (!isEclairOrLater()) 
		{ 
			return ContactsContract.Data.CONTENT_URI; 
		} 
		else 
		{ 
			return Uri.parse( "content://com.android.contacts/contacts" ); 
		} 
	}
	
	// Set the ringtone for the selected contact
	private void assignRingtoneToContact(int position) 
	{  
		Cursor cursor = mAdapter.getCursor();  

		// The cursor may already be closed after a filter swap, or the position may be out of
		// range. Either case shows an error and keeps the screen open.
		if(cursor.isClosed() || !cursor.moveToPosition(position))
		{
			Toast toast = Toast.makeText(this, getResources().getText(R.string.default_error), Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			String id = cursor.getString( cursor.getColumnIndexOrThrow( ContactsContract.Data._ID ) ); 
			String displayName = cursor.getString( cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME ) ); 
			Uri contactUri = Uri.withAppendedPath( getContactContentUri(), id );
			ContentValues values = new ContentValues(); 
			values.put(ContactsContract.Data.CUSTOM_RINGTONE, mRingtoneUri.toString() ); 
			getContentResolver().update( contactUri, values, null, null );  
			
			String success_message =  getResources().getText(R.string.success) + " " + displayName;
			
			// With no MainActivity instance, no dialog appears, but the activity still finishes.
			// The dialog's second argument is the inverse of showFullScreenAd's result.
			if (MainActivity.getInstance() != null) 
			{
			    if(MainActivity.getInstance().showFullScreenAd())
			    {
			    	MainActivity.getInstance().showSaveSettingsDialog(success_message, false);
			    }
			    else
			    {
					MainActivity.getInstance().showSaveSettingsDialog(success_message, true);
			    }
			}
			finish();
		}
	}  

	/**
	 * Null or empty text leaves the selection null, so every contact is listed. Otherwise the text
	 * is wrapped for LIKE and passed as a selection argument, for example "an" becomes "%an%" and
	 * matches "Daniel". Rows sort starred first, then most contacted, most recent and name.
	 * loadInBackground is called directly, so the query runs on the calling thread.
	 */
	private Cursor createCursor(String aFilterTxt)
	{
		String filter = null;
		String[] filterArguments = null;
		
		if(aFilterTxt != null && aFilterTxt.length() > 0)
		{
			filter = ContactsContract.Data.DISPLAY_NAME + " LIKE ?";
			filterArguments = new String[] { "%" + aFilterTxt + "%" };
		}
		
		String[] from = new String[] { ContactsContract.Data._ID, ContactsContract.Data.CUSTOM_RINGTONE, ContactsContract.Data.DISPLAY_NAME, 
				ContactsContract.Data.LAST_TIME_CONTACTED, ContactsContract.Data.STARRED, ContactsContract.Data.TIMES_CONTACTED };
		String sort = "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC";
		
		return new CursorLoader(this, getContactContentUri(), from, filter, filterArguments, sort).loadInBackground();
	}
	
	public void onTextChanged( CharSequence s , int start , int before, int count )
	{
	}

	public void beforeTextChanged( CharSequence s, int start, int count, int after )
	{
	}

	/**
	 * Every edit runs a fresh query, and changeCursor closes the previous cursor.
	 */
	public void afterTextChanged(Editable arg0)
	{
		String filterTxt = mFilter.getText().toString();
		
		mAdapter.changeCursor(createCursor(filterTxt));
	}
}
