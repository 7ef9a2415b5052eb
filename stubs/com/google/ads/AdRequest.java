/*
 * Stand-in for the ad network SDK's ad request (outside code, not served by any registry): it
 * only carries the targeting the app sets.
 */
package com.google.ads;

import java.util.Map;
import java.util.Set;

public class AdRequest {
	public enum Gender { MALE, FEMALE }

	Set<String> keywords;
	Gender gender;
	Map<String, Object> extras;

	public AdRequest() {
	}

	public AdRequest setKeywords(Set<String> keywords) {
		this.keywords = keywords;
		return this;
	}

	public AdRequest setGender(Gender gender) {
		this.gender = gender;
		return this;
	}

	public AdRequest setExtras(Map<String, Object> extras) {
		this.extras = extras;
		return this;
	}

	@Override
	public String toString() {
		return "keywords=" + keywords + " gender=" + gender + " extras=" + extras;
	}
}
