/*
 * Holds one home page entry (name, link, description, thumbnail path) and the order in which
 * entries are listed.
 */
package com.dalvaza.bee.gateway;

import java.util.Comparator;

public class HomeServiceDescription {
	// Sorts by name, with the API Console always last
	public static Comparator<HomeServiceDescription> DEFAULT_COMPARATOR = new Comparator<HomeServiceDescription>() {
		@Override
		public int compare(HomeServiceDescription o1, HomeServiceDescription o2) {
			String apiConsole = "API Console";
			// Because o1 is tested first, an entry named "API Console" sorts after all others;
			// other names use case-sensitive compareTo and must not be null.
			if (apiConsole.equals(o1.name))
				return 1;
			if (apiConsole.equals(o2.name))
				return -1;
			return o1.name.compareTo(o2.name);
		}
	};
	public HomeServiceDescription(String name, String link, String description, String thumbnailPath) {
		super();
		this.name = name;
		this.link = link;
		this.description = description;
		this.thumbnailPath = thumbnailPath;
	}

	public String name, link, description, thumbnailPath;
}
