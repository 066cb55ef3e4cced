/*
 * Turns a free-text question into lowercase tokens and maps those tokens to country names for
 * lookup in CSV data. parse pulls whole country names out of the text first, so multi-word names
 * such as "united states" stay single tokens. It then splits the rest on spaces and drops the
 * filler words. getCountries takes that token list, rewrites common aliases in place and keeps the
 * tokens that are keys of the CSV map. When none match, it falls back to a fixed group of
 * countries chosen by keywords.
 */
package com.syrodex.language;

import com.syrodex.model.CsvData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class QuestionParser {
	/**
	 * Filler words removed after splitting; they are compared exactly against tokens that parse
	 * has already lowercased.
	 */
	ArrayList<String> prepositions = new ArrayList<String>();

	public QuestionParser() {
		prepositions.add("a");
		prepositions.add("the");
	}

	/**
	 * Country names in the set must be lowercase to match. Each match is added in the set's
	 * iteration order and cut out of the text, so when one name contains another, which one
	 * matches depends on that order. Example: "the gdp of france" with "france" in the set gives
	 * [france, gdp, of]. "france gdp" leaves " gdp", whose leading space yields an empty token
	 * that is kept.
	 */
	public List<String> parse(String input, Set<String> countries) {
		String s = input.toLowerCase();

		ArrayList<String> results = new ArrayList<String>();

		if (countries != null) {
			for (String c : countries) {
				if (s.equals(c) || s.contains(c)) {
					results.add(c);
					s = s.replace(c, "");
				}
			}
		}

		String[] words = s.split(" ");

		for (String w : words) {
			if (!prepositions.contains(w)) {
				results.add(w);
			}
		}
		return results;
	}

	/**
	 * words is changed in place: aliases are overwritten with canonical names, so the caller's
	 * list must support set and will see the rewrite. Matching tokens are returned in token order,
	 * and duplicates are kept.
	 */
	public List<String> getCountries(CsvData csv, List<String> words) {
		ArrayList<String> countries = new ArrayList<String>();
		for (int i = 0; i < words.size(); i++) {
			String s = words.get(i);
			switch (s) {
			case "us":
			case "america":
			case "american":

				words.set(i, "united states");
				break;
			case "britain":
			case "british":
			case "uk":
			case "england":
				words.set(i, "united kingdom");
				break;
			case "nippon":
			case "nihon":
			case "japanese":
				words.set(i, "japan");
				break;
			case "korean":
			case "korea":
				words.set(i, "south korea");
				break;
			default:
				break;
			}
		}

		for (String w : words) {
			if (csv.map.containsKey(w)) {
				countries.add(w);
			}
		}

		if (countries.size() > 0) {
			if (countries.size() > 1) {

			}
		} else if (words.contains("g10")) {
			countries.clear();
			countries.add("belgium");
			countries.add("canada");
			countries.add("france");
			countries.add("united kingdom");
			countries.add("germany");
			countries.add("italy");
			countries.add("japan");
			countries.add("united states");
			countries.add("netherlands");
			countries.add("sweden");
			countries.add("switzerland");

		} else if (words.contains("g8")) {
			countries.clear();
			countries.add("canada");
			countries.add("france");
			countries.add("germany");
			countries.add("united kingdom");
			countries.add("italy");
			countries.add("japan");
			countries.add("russia");
			countries.add("united states");

		} else if (words.contains("emerging") || words.contains("brics")) {
			countries.clear();
			countries.add("brazil");
			countries.add("russia");
			countries.add("india");
			countries.add("china");
			countries.add("south africa");
		} else if (words.contains("nordic")) {
			countries.clear();
			countries.add("sweden");
			countries.add("norway");
			countries.add("denmark");
			countries.add("finland");
			countries.add("iceland");
		} else if (words.contains("europe")) {
			countries.clear();
			countries.add("germany");
			countries.add("france");
			countries.add("italy");
			countries.add("united kingdom");
			countries.add("spain");
			countries.add("netherlands");
			countries.add("switzerland");
			countries.add("turkey");
		} else if (words.contains("africa")) {
			countries.clear();
			countries.add("nigeria");
			countries.add("egypt");
			countries.add("south africa");
			countries.add("algeria");
			countries.add("morocco");
			countries.add("sudan");
		} else if (words.contains("middle") && words.contains("east")) {
			countries.clear();
			countries.add("turkey");
			countries.add("saudi arabia");
			countries.add("iran");
			countries.add("united arab emirates");
			countries.add("israel");
			countries.add("egypt");
			countries.add("iraq");
			countries.add("qatar");
		} else if (words.contains("asia")) {
			// Tested only after the middle-east branch, so a question containing middle, east and
			// asia gets the middle-east list.
			if (words.contains("south") && words.contains("east")) {
				countries.clear();
				countries.add("thailand");
				countries.add("vietnam");
				countries.add("myanmar");
				countries.add("cambodia");
			} else {
				countries.clear();
				countries.add("china");
				countries.add("japan");
				countries.add("india");
				countries.add("south korea");
				countries.add("singapore");
				countries.add("hong kong");
			}
		} else {
			countries.clear();
			countries.add("germany");
			countries.add("japan");
			countries.add("china");
			countries.add("united states");
		}
		return countries;
	}
}
