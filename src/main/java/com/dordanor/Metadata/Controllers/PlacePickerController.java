/*
 * Lets the user search for a place by typing, lists matching places from a Graph API places
 * search, and stores the chosen one as a property-list dictionary under "Place" in mData. Each
 * non-empty edit sends a new asynchronous request and records it in m_lastRequest. The callback
 * refills m_suggestions and notifies m_adapter only for that latest request. Picking a row
 * converts its JSON to an NSDictionary, shows its name in the box and leaves the picker; clearing
 * the search removes the stored place.
 */
package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.dordanor.BaseActivity;
import com.dordanor.R;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacePickerController extends AbstractPickerController<JSONObject>
{
	public static final int			DEFAULT_RESULTS_LIMIT	= 20;

	private static final String		NAME					= "name";
	private static final String		ID						= "id";
	private static final String		LOCATION				= "location";
	private static final String		CATEGORY				= "category";

	/**
	 * Callbacks compare their own request with this one, so only the text typed last fills the
	 * list; a response with no request attached is also accepted.
	 */
	private GraphRequest			m_lastRequest			= null;
	private GraphRequest			m_request				= null;

	public PlacePickerController(@NonNull BaseActivity activity)
	{
		super(activity);
	}

	@Nullable
	@Override
	protected View createView()
	{
		View v = super.createView();

		Spannable title = StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add a location"), "screen_title", -1);
		((TextView)v.findViewById(android.R.id.title)).setText(title);

		searchBox.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
		searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		searchBox.setHint(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add a location"), "", StyleGuide.COLOR.TEXT_SECONDARY));
		searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(IconFactory.getIconDrawable("Item/search_item", StyleGuide.COLOR.TEXT_SECONDARY), null, null, null);
		searchBox.setSingleLine();

		try
		{
			// Prefills the box with the name of a place picked earlier; if mData has no "Place" or
			// it has no "name", the cast or dereference throws and the box stays empty.
			searchBox.setText(((NSDictionary)mData.get("Place")).get("name").toString());
			searchBox.setSelection(searchBox.getText().length());
		}
		catch (Exception e)
		{}

		return v;
	}
	
	/**
	 * Recursively copies a JSON object into an NSDictionary, keeping only string, number and
	 * nested-object values, so arrays, booleans and JSON nulls are dropped. Numbers become
	 * doubles, e.g. {"id":"12","location":{"latitude":5}} gives id "12" and a location dictionary
	 * with latitude 5.0. A key whose read fails is logged and skipped, and the copy goes on.
	 */
	public NSDictionary fromJson(JSONObject json) 
	{
	    NSDictionary res = new NSDictionary();
    	Iterator<String> iter = json.keys();
    	while(iter.hasNext()) {
    		String key = iter.next();
    		try {
	    		Object obj = json.get(key);
	    		if(obj instanceof String)
	    			res.put(key, (String)obj);
	    		else if (obj instanceof Number)
	    			res.put(key, ((Number)obj).doubleValue());
	    		else if(obj instanceof JSONObject)
	    			res.put(key, fromJson((JSONObject)obj));
    		} catch (Exception e) {
    			Log.d("PlacePicker", e.toString());
    		}
    	}
	    return res;
	}

	@Override
	public void onItemClicked(int i)
	{
		// Stored before leaving, so the place is already in mData when the picker closes.
		mData.put("Place", (fromJson(m_adapter.getItem(i))));
		searchBox.setText(m_adapter.getItem(i).optString("name"));
		searchBox.setSelection(searchBox.getText().length());
		
		performBack();
	}

	@Override
	protected void onSearchCleared()
	{
		mData.remove("Place");
	}

	@Override
	public void updateSuggestions(Editable editable)
	{
		if (editable != null)
		{
			String queryStr = editable.toString();
			// Empty text sends no request; it only empties the list and the status message.
			if (queryStr.isEmpty())
			{
				m_suggestions.clear();
				m_adapter.notifyDataSetChanged();
				emptyView.setText(null);
				return;
			}
			
			{
				GraphRequest newRequest = createRequest(DEFAULT_RESULTS_LIMIT, editable.toString(), new GraphRequest.GraphJSONArrayCallback()
				{
					@Override
					public void onCompleted(final JSONArray objects, GraphResponse response)
					{
						GraphRequest req = response.getRequest();
						if (req == null || m_lastRequest == req) // Ignore responses of requests superseded by a newer one
						{
							m_suggestions.clear();
							
							if (response.getError() != null)
							{
								emptyView.setText(StringsLocalizer.localize("Connection error"));
							}
							else
							{
								// Set before filling, so the empty view shows this text when the
								// response holds no places.
								emptyView.setText(StringsLocalizer.Localize("No suggestions"));
								if (objects == null)
								{
									Log.w("Places", "objects is null");
								}
								else
								{
									for (int i = 0; i < objects.length(); i++)
									{
										try
										{
											// A row that cannot be read as an object is logged and
											// skipped; the other rows are still added.
											JSONObject obj = objects.getJSONObject(i);
	
											m_suggestions.add(obj);
											
											Log.w("Places", obj.toString(3));
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}
	
									}
								}
							}
							// The list changed on every path above, an error included.
							m_adapter.notifyDataSetChanged();
						}
					}
				});

				// Recorded before the request starts, so its callback already finds it as the
				// latest.
				m_lastRequest = newRequest;

				newRequest.executeAsync();
			}
		}
	}

	private GraphRequest createRequest(int resultsLimit, String searchText, GraphRequest.GraphJSONArrayCallback callback)
	{
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		// Searches by text only: no center location, a radius of 0, and at most resultsLimit
		// results.
		GraphRequest request = GraphRequest.newPlacesSearchRequest(accessToken, null, 0, resultsLimit, searchText, callback);

		Set<String> fields = new HashSet<>();
		String[] requiredFields = new String[] 
		{ 
			ID, NAME, LOCATION, CATEGORY
		};
		fields.addAll(Arrays.asList(requiredFields));

		Bundle parameters = request.getParameters();
		// The HashSet leaves the order of the comma-joined field names unspecified, e.g.
		// "name,location,id,category".
		parameters.putString("fields", TextUtils.join(",", fields));
		// The bundle is written back so the fields parameter goes out with the request.
		request.setParameters(parameters);

		return request;
	}

	@Override
	protected ArrayAdapter<JSONObject> createAdapter(Context context)
	{
		return new PlacesAdapter(context, R.layout.picker_line, m_suggestions);
	}
	
	@Override
	protected boolean usesDoneButton()
	{
		// Tapping a row completes the pick, so no done button is needed.
		return false;
	}

	private static class PlacesAdapter extends ArrayAdapter<JSONObject>
	{
		PlacesAdapter(Context context, int resource, List<JSONObject> objects)
		{
			super(context, resource, objects);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent)
		{
			// The cast requires picker_line to be a TextView; its text becomes the place name, or
			// empty when the item or its name is missing.
			TextView v = (TextView)super.getView(position, convertView, parent);
			JSONObject item = getItem(position);
			v.setText(item != null ? item.optString("name", "") : "");
			return v;
		}
	}
}
