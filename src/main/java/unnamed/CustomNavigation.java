/*
 * Parses a JSON object into an immutable navigation record that holds a name, a vendor id, a
 * category id, a keyword string and the JSON text it came from. fromJson is the only way to build
 * a filled record, and it throws when the name is missing or empty or when all three filters are
 * absent, zero or empty.
 */
package unnamed;

import org.json.JSONObject;

public final class CustomNavigation
{
	static public CustomNavigation fromJson(JSONObject json) throws Exception
	{
		String str = json.toString();
		if (str == null)
		{
			throw new Exception("Cannot Stringify Nav Customization");
		}

		if (!json.has("name"))
		{
			throw new Exception("Incomplete Custom Navigation");
		}

		String name = json.getString("name");
		if (name.length() == 0)
		{
			throw new Exception("Incomplete Custom Navigation");
		}

		// Missing keys default to 0 or "". For example, {"name":"Sale","keywords":"tv"} gives
		// vendor 0, category 0 and search "tv", which passes the check below.
		int vendor = json.has("vendor_id") ? json.getInt("vendor_id") : 0;
		int category = json.has("category_id") ? json.getInt("category_id") : 0;
		String search = json.has("keywords") ? json.getString("keywords") : "";
		if (vendor == 0 && category == 0 && search.length() == 0)
		{
			throw new Exception("Incomplete Custom Navigation");
		}

		return new CustomNavigation(str, name, vendor, category, search);
	}

	private CustomNavigation(String json, String name, int vendorId, int categoryId, String keywords)
	{
		this.json = json;
		this.name = name;
		this.vendorId = vendorId;
		this.categoryId = categoryId;
		this.keywords = keywords;
	}

	@SuppressWarnings("unused")
	public CustomNavigation()
	{
		this.json = "";
		this.name = "";
		this.vendorId = 0;
		this.categoryId = 0;
		this.keywords = "";
	}

	public final int categoryId;
	public final String keywords;
	public final String json;
	public final String name;
	public final int vendorId;
}
