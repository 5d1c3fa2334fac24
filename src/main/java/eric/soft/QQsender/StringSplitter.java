package eric.soft.QQsender;

public final class StringSplitter {

	/**
	 * Splits source at each occurrence of seperator and keeps empty pieces, so the result has one
	 * more element than there are occurrences. "a,,b" split on "," gives {"a", "", "b"}, "a,"
	 * gives {"a", ""}, and a string without the seperator comes back as a one-element array.
	 */
	public static String[] split(String source, String seperator) {
		/** find the first instance of the seperator string */
		int loc = source.indexOf(seperator);

		/** total number of found seperator occurances */
		int counter = 0;
		String[] newStrings = null;
		String[] tempStrings = null;

		/** length of seperator string */
		int seperatorLen = seperator.length();

		/** does the string end with 1 or more seperator strings? */
		boolean trailingSeperators = source.endsWith(seperator);

		/** keep looping while the seperator is found in the orignial string */
		while (loc >= 0) {

			/** count this seperator occurance */
			counter++;
			if (counter > 0) {
				/** keep a reference to the previous seperator strings */
				tempStrings = newStrings;
			}

			/** record the location of the string seperator */
			newStrings = new String[counter];
			// The array is rebuilt one slot larger for every match, so the earlier pieces are
			// copied across first.
			if (counter > 1) {
				/** copy any string seperator refs in the previous string array */
				for (int s = 0; s < tempStrings.length; s++) {
					newStrings[s] = tempStrings[s];
				}
			}

			/** add the newly found string seperator to the array */
			newStrings[counter - 1] = source.substring(0, loc);

			/** get the left over fragment of the original string */
			String remainder = source.substring(loc + seperatorLen);

			/** reset the original string to the new string fragment */
			source = remainder;

			/** search for the next instance of the seperator */
			loc = source.indexOf(seperator);
		}

		/**
		 * capture the last seperator string, which might be empty if the
		 * original string ends with a seperator
		 */
		if (source.length() >= 0 || trailingSeperators) {
			if (counter > 0) {
				/** keep a reference to the previous seperator strings */
				tempStrings = newStrings;
			}
			counter++;
			newStrings = new String[counter];
			if (counter > 1) {
				/** copy any string seperator refs in the previous string array */
				for (int s = 0; s < tempStrings.length; s++) {
					newStrings[s] = tempStrings[s];
				}
			}

			/** add the remaining string seperator to the array*/
			newStrings[counter - 1] = source;

		}
		return newStrings;
	}
}
