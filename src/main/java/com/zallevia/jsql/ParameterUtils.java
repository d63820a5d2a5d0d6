package com.zallevia.jsql;

import java.util.StringTokenizer;

/**
 * Helpers for parameter markers and quotes in SQL text.
 *
 */
public final class ParameterUtils
{
	static char hexDigits[] = null;

	/**
	 * Fills hexDigits with '0'..'9' then 'A'..'F', so an index 0..15 maps to its uppercase hex
	 * digit; for example, hexDigits[11] is 'B'.
	 */
	static
	{
		hexDigits = new char[16];
		int j = 0;
		int i=0;
		for(i=0; i<10; i++)
		{
			hexDigits[j++] = (char)('0' + i);
		}

		for(i=0; i<6; i++)
		{
			hexDigits[j++] = (char)('A' + i);
		}
	}


	/**
	 * count occurrences of '?' that are not inside of apostrophes
	 * @param c connection used for error reporting
	 * @param sql statement text
	 * @return number of parameter markers
	 * @throws JSQLException if the statement is null or the parser state is invalid
	 */
	public static int countParameters(JSQLConnection c, String sql) throws JSQLException
	{
		// Parameters are '?', unless they are in apostrophes
		int nMarkers = 0;

		if(sql == null)	JSQLException.raise(c, null, "ParameterUtils::count null statement", null, true);

		// With returnDelims true, each apostrophe and '?' comes back as its own one-char token.
		// For example, "a='?' and b=?" counts 1, since the first marker is inside apostrophes.
		StringTokenizer st = new StringTokenizer(sql, "'?", true);

		int state = 1;
		String t;
		while (st.hasMoreTokens())
		{
			t = st.nextToken();
			switch(state)
			{
				// Regular text 
				case 1:
					// StringTokenizer never returns an empty token, so charAt(0) cannot fail.
					if(t.charAt(0) == '?') 
						nMarkers++;
					else if(t.charAt(0) == '\'')
						state = 2;
					break;

				// parsing within apostrophes
				case 2:
					// A doubled apostrophe closes and then reopens the literal, so "'it''s ?'"
					// counts no marker without extra handling.
					if(t.charAt(0) == '\'') state = 1;
					else if(t.equals("\\")) { /* a backslash does not change the state */ }
					break;

				// escaped character within apostrophes
				case 3:
					state = 2;
					break;

				// error state
				default:
					JSQLException.raise(c, null, "ParameterUtils.CountParameters Internal error " + state + " " + sql,
							null, true);
					break;
			}
		}	
		return (nMarkers);
	}




	/**
	 * Double all the single soft quotes within a string
	 * - return 2 quotes for a single quote, 4 for 2, etc.
	 * @param text text to escape
	 * @return the text with every single quote doubled
	 */
	public static String escapeQuotes(String text)
	{
		String ret = "";
		int quotePos = 0, start = 0;
		while (true)
		{
			// quotePos has the next quote to find
			// start is the position after the last quote found, or 0
			quotePos = text.indexOf("'", start);
			if (quotePos < 0)
			{
				// no more quotes found, 
				//   we are done with copying, just copy the rest and return
				ret += text.substring(start);
				break;
			}
			// Copy up to and including the quote, then add a second one; for example, "it's"
			// becomes "it''s".
			ret += text.substring(start, quotePos + 1);
			ret += "'";
			start = quotePos + 1;
		}

		return ret;
	}




	/**
	 * Replace all the single soft quotes within a string with double quotes
	 * @param text text to convert
	 * @return the text with every single quote replaced by a double quote
	 */
	public static String toDoubleQuotes(String text)
	{
		String ret = "";
		int quotePos = 0, start = 0;
		int quote = '"';
		while (true)
		{
			quotePos = text.indexOf("'", start);
			if (quotePos < 0)
			{
				ret += text.substring(start);
				break;
			}
			// Each apostrophe is swapped one for one, so "'a'" becomes "\"a\"" and the length is
			// unchanged.
			ret += text.substring(start, quotePos) + (char) quote;
			start = quotePos + 1;
		}

		return ret;
	}





	/**
	 * Expand a string containing '?' tokens into a String[]
	 * @param c connection used for error reporting
	 * @param sql statement text
	 * @return the tokens of the statement
	 * @throws JSQLException for quoted strings or an invalid parser state
	 */
	public static String[] decomposeSQL(JSQLConnection c, String sql) throws JSQLException
	{
		String ret[] = null;
		String theQ = "?";              // '?' optimization, single copy
		StringBuffer tok = new StringBuffer("");

		// Unlike countParameters, a backslash is also a delimiter here, so it arrives as its own
		// token.
		StringTokenizer st = new StringTokenizer(sql, "'?\\", true);
		ret = new String[st.countTokens()];

		int j = 0;
		int state = 1;
		String t;
		while (st.hasMoreTokens())
		{
			t = st.nextToken();
			switch (state)
			{
				// normal processing
				case 1:
					// Every marker entry refers to the same String instance, theQ.
					if (t.equals("?")) ret[j++] = theQ;
					else if (t.equals("'")) state = 2;
					else ret[j++] = t;
					break;

				// internal '' or termination
				case 3:
					state = 2;
					break;

				// error state
				default:
					JSQLException.raise(c, null, "ParameterUtils.DecomposeSQL error " + state + " " + sql,
							null, true);
					break;
			}
		}
		return ret;
	}
}
