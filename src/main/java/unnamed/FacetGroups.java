/*
 * Reads facet groups from a JSON object's "facet_groups" array and renders them as text; each
 * group holds a name, a long name and a list of facets, each with an id and a name. Parsing
 * happens either through the string constructor, which ignores malformed JSON, or by calling parse
 * directly, which propagates JSONException. After a parse completes, json keeps the object's text.
 * toDisplayString then gives one line per group, built by FacetGroup.describe.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacetGroups  {
        /**
         * When the facet_id or name key is absent, facetId stays 0 and name stays null.
         */
        final class Facet {
                int facetId;
                String name;
        }

        final class FacetGroup {
                /**
                 * Holds the facets in the order they appear in the JSON array.
                 */
                ArrayList<Facet> facets = new ArrayList<>();
                String longName;
                String name;

                /**
                 * Example: a group named Size with facets S and M gives "Size: S, M". A group with
                 * no facets gives "Size: ".
                 */
                final String describe() {
                        StringBuilder sb = new StringBuilder();
                        sb.append(this.name);
                        sb.append(": ");
                        boolean isFirst = true;
                        for (Facet facet : this.facets) {
                                if (!isFirst) {
                                        sb.append(", ");
                                }
                                sb.append(facet.name);
                                isFirst = false;
                        }
                        return sb.toString();
                }
        }

        /**
         * parse appends to this list and nothing clears it, so a second parse adds to the groups
         * already held.
         */
        private ArrayList<FacetGroup> groups = new ArrayList<>();
        /**
         * Stays "" until a parse runs to the end. A JSONException midway leaves it unchanged,
         * while the groups read so far stay in the list.
         */
        public String json = "";

        public FacetGroups() {}

        public FacetGroups(String jsonText) {
                // Text that StringUtils.isEmpty accepts skips parsing, leaving an empty instance.
                if (!StringUtils.isEmpty(jsonText)) {
                        try {
                                parse(new JSONObject(jsonText));
                        } catch (JSONException e) {
                                // invalid JSON leaves the filters empty
                        }
                }
        }

        /**
         * An object without "facet_groups" adds no groups but still has its text recorded in json.
         * Keys missing from a group leave its name or long name null.
         */
        public final void parse(JSONObject o) throws JSONException {
                if (o.has("facet_groups")) {
                        Facet facet;
                        JSONArray groups = o.getJSONArray("facet_groups");
                        for (int i = 0; i < groups.length(); i++) {
                                FacetGroup g = new FacetGroup();
                                JSONObject group = groups.getJSONObject(i);
                                if (group.has("long_name")) {
                                        g.longName = group.getString("long_name");
                                }
                                if (group.has("name")) {
                                        g.name = group.getString("name");
                                }
                                if (group.has("facets")) {
                                        JSONArray facets = group.getJSONArray("facets");
                                        for (int j = 0; j < facets.length(); j++) {
                                                facet = new Facet();
                                                JSONObject f = facets.getJSONObject(j);
                                                if (f.has("facet_id")) {
                                                        facet.facetId = f.getInt("facet_id");
                                                }
                                                if (f.has("name")) {
                                                        facet.name = f.getString("name");
                                                }
                                                g.facets.add(facet);
                                        }
                                }
                                this.groups.add(g);
                        }
                }
                this.json = o.toString();
        }

        /**
         * Example: groups Size (S, M) and Color (Red) give "Size: S, M\nColor: Red". With no
         * groups the result is "".
         */
        public final String toDisplayString() {
                StringBuilder sb = new StringBuilder();
                boolean isFirst = true;
                for (FacetGroup g : this.groups) {
                        if (!isFirst) {
                                sb.append("\n");
                        }
                        sb.append(g.describe());
                        isFirst = false;
                }
                return sb.toString();
        }
}
