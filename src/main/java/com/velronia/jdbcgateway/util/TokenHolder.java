package com.velronia.jdbcgateway.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

// *****************************************************************************
// CLASS: TokenHolder
// ---------------------------- DESCRIPTION --------------------------
/**
 * <p>
 * Super easy to use to extract tokens from any string with any number
 * of delimiters. Each token is stored in a List object and is easily retrievable.
 * 
 */
// *****************************************************************************
public class TokenHolder implements Collection<String>{

	/**
	 * Live list that is also handed out by getTokenList and iterator, so outside changes show up
	 * here.
	 */
	List<String> tokens;
	/**
	 * Single delimiter used when tokens are joined back together in getLastTokensCombined and
	 * getRemainingDataAfter.
	 */
	String delimiter;
	String original;
	
	/**
	 * Breaks apart a string into tokens based on the delimiters provided and makes them 
	 * available in an array list. Can be used for any type of delimiter parsing. 
	 * @param source - The string to be parsed into tokens
	 * @param delimiters - character array containing the delimiters required to be used
	 * for parsing the source.
	 */
	public TokenHolder(String source, char[] delimiters) {
		this.tokens = new ArrayList<String>(20);
		// Requires at least one delimiter. Only the first one is kept for rejoining, so with ",;"
		// rejoined tokens are separated by ",".
		this.delimiter = new String(delimiters, 0, 1);
		this.original = source;
		
		// Null or empty source leaves zero tokens.
		if ( source == null || source.length() == 0 )
			return;
		
		// Individual token is collected here before being added to the list
        String delimitersStr = new String(delimiters);
		StringBuffer b = new StringBuffer(64);
		char c[] = source.toCharArray();
		
		for(int i=0; i < c.length; i++){
			// If a delimiter match is found, then add the token so far to the list
			// Reset the string buffer 
		    int delPos = delimitersStr.indexOf(c[i]);
			// Any delimiter character ends a token, and empty tokens are never kept; e.g. "a,,b;"
			// with ",;" gives [a, b].
			if ( delPos >= 0) {
				// Consecutive delimiters do not produce empty tokens
				if ( b.length() > 0 ) {
					this.tokens.add(b.toString());
					b.setLength(0);
				}
			}
			else {
				b.append(c[i]); // Add the character to the next token
			}
		}

		// Add the last token if any
		if ( b.length() > 0 ) {
			this.tokens.add(b.toString());
		}
	}

	public TokenHolder(String source, char delimiter, boolean broad){
		this.tokens = new ArrayList<String>(20);
		this.delimiter = ""+delimiter;
		this.original = source;
		
		if ( source == null || source.length() == 0 )
			return;
		
		// Individual token is collected here before being added to the list
		StringBuffer b = new StringBuffer(64);
		char c[] = source.toCharArray();
		
		for(int i=0; i < c.length; i++){
			// If a delimiter match is found, then add the token so far to the list
			// Reset the string buffer 
			if ( c[i] == delimiter ) {
				// broad keeps empty tokens between consecutive delimiters: "a,,b" gives [a, , b]
				// with broad and [a, b] without.
				if ( b.length() > 0 || broad ) {
					this.tokens.add(b.toString());
					b.setLength(0);
				}
			}
			else {
				b.append(c[i]); // Add the character to the next token
			}
		}

		// Add the last token if any
		if ( b.length() > 0 || broad )
			this.tokens.add(b.toString());
	}

	public TokenHolder(String input, String token) {
		this(input, token, false);
	}
	
	/**
	 * Must be called with the string to be split
	 * into tokens along with the delimiter. As far as this tokenizer is concerned
	 * the delimiter could be any number of characters.  
	 * @param inputLine
	 * @param delimiter
	 */
	public TokenHolder(String inputLine, String delimiter, boolean broad){
		this.tokens = new ArrayList<String>(20);
		this.delimiter = delimiter;
		this.original = inputLine;
		
		// Null input leaves zero tokens. Empty input also gives none, because the loop below never
		// runs.
		if ( inputLine == null)
			return;
		
		int len = inputLine.length();
		int lastPos = 0;
		int dLen = delimiter.length();
		
		int onePos;
		// Empty tokens between delimiters are kept, but a trailing delimiter adds no final empty
		// token; e.g. "a,,b," on "," gives [a, , b]. The delimiter must be non-empty for lastPos
		// to advance.
		while ( lastPos < len ) {
			onePos = inputLine.indexOf(delimiter, lastPos);
			if ( onePos < 0 ) {
				String s = inputLine.substring(lastPos);
				this.tokens.add(s);
				return;
			}
			else {
				String s = inputLine.substring(lastPos, onePos);
				this.tokens.add(s);
				lastPos = onePos + dLen;
			}
		}
	}

	/**
	 * Splits the data on a (possibly multi-character) delimiter, ignoring delimiters
	 * that appear between quote characters. Empty values are skipped.
	 * @param data
	 * @param delimiter
	 * @param quoteChar - the quote character; 0 disables quote handling
	 * @param broad - whether the quote characters are kept in the tokens
	 */
	public TokenHolder(String data, String delimiter, char quoteChar, boolean broad ){
		// data and delimiter must not be null.
		int dataLen = data.length(); // Since every character inside data can be needs processing, lengths are required
		int delLen = delimiter.length();
		int delPos = 0; 
		
		
		this.tokens = new ArrayList<String>(20);
		this.delimiter = delimiter;
		this.original = data;
		
		// Always true, so empty columns between delimiters are dropped; only the final column
		// below can be empty.
		boolean ignoreEmptyData = true;

		StringBuffer cData = new StringBuffer(64); // Column Data
		StringBuffer cToken = new StringBuffer(64); // Column Token
		
		boolean stateQuote = false;
		for(int i=0; i < dataLen; i++) {
		    // Carefully evaluate the following 1st and 3rd IF clauses. In order to get records with quote character as delimiters working, this was required
		    // The number of consecutive tokens collected here always is the length of the delimiter string.
			// Once a segment of the delimiter is received, we keep placing them in cToken buffer while incrementing
			// the delimeter index. If we advance through all characters of the entire delimiter, then we mark the end of 
			// token. If in between, we receive a character that doesn't match the expected char of the delimiter, we add the 
			// characters of cToken and the incoming character to cData, but for their longest end that still starts the
			// delimiter, which stays in cToken with the delimiter index set to its length
			
			// If a quote is found, toggle the state and do not take any specific action for thi
			if ( quoteChar != 0 && data.charAt(i) == quoteChar ) {
				// Delimiters are not matched while inside quotes. For example, a,"b,c",d on ","
				// with quote '"' gives [a, b,c, d] when broad is false and keeps the quotes when
				// it is true.
				stateQuote = !stateQuote;
				if ( !broad )
					continue;
			}
	
			// delPos counts how many delimiter characters have matched so far; the matched
			// characters wait in cToken until the whole delimiter is confirmed.
			if ( !stateQuote && (data.charAt(i) == delimiter.charAt(delPos) ) ) {
				// Those character obviously should become part of the token. If this the last character of the delimiter, that confirms the
				// arrival of the delimiter and hence we are not expecting any more characters that belong to this token. Collect it and reset.
				if ( delPos == delLen - 1) {
					if ( ignoreEmptyData ) { // This is what standard JAVA String.split does
						if ( cData.length() > 0 )
							tokens.add(cData.toString()); // add the column
					}
					else 
						tokens.add(cData.toString());  // add the column even if the column is empty
					cData.setLength(0); //Reset the column collector
					cToken.setLength(0); // Reset the delimiter parser
					delPos = 0;
				}
				else {
					cToken.append(data.charAt(i));
					delPos++; // Prepare for the next iteration
				}
			}
			else {
				// If the earlier iteration(s) had marked some potential token, those will become part of the token,
				// all but the longest end of them, this character included, that still starts the delimiter
				cToken.append(data.charAt(i));
				while ( cToken.length() > 0 && (stateQuote || !delimiter.startsWith(cToken.toString())) ) {
					cData.append(cToken.charAt(0));
					cToken.deleteCharAt(0);
				}
				delPos = cToken.length(); // Required in the next iteration in case this iteration assumed some delimiter identification in progress but those assumptions were wrong
			}
		}
				
		// Add the last token if any, with a partial delimiter at its end
		this.tokens.add(cData.append(cToken).toString());
	}

	/**
	 * Appends the given String as a token at the end of the list
	 * 
	 * @param e - String to be added
	 * @return If the element was added
	 */
	public boolean add(String e) {
		return this.tokens.add(e);
	}

	/**
	 * Works on the current list and does not modify the source string, if any,
	 * based on which this token list was constructed
	 * @param c - Collection of Strings to be added
	 * @return If the list of tokens was modified as a result of this call
	 */
	public boolean addAll(Collection<? extends String> c) {
		return this.tokens.addAll(c);
	}

	/**
	 * Remove all the tokens from the list
	 */
	public void clear() {
		this.tokens.clear();
	}

	/**
	 * Returns TRUE if the object exists in the tokens list
	 * @param o - Object to check
	 * @return If the tokens list contains the object
	 */
	public boolean contains(Object o) {
		for(int i = 0 ; i < this.tokens.size(); i++) {
			if ( Objects.equals(this.tokens.get(i), o) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the current token list has all the elements present in the 
	 * passed in collection of Strings
	 * @param c - A collection of Strings 
	 * @return True if the tokens list contains all the elements of the passed 
	 * in collection
	 */
	public boolean containsAll(Collection<?> c) {
		return this.tokens.containsAll(c);
	}

	/**
	 * Converts and returns a String[] representation of the current tokens list
	 * @return String[] representation of the tokens list
	 */
	public String[] getAsStringArray(){ 
		return this.getAsStringArray(false);
	}
	/**
	 * Convert the tokenHolder to String array. If trim is TRUE, then 
	 * null tokens are returned as empty strings.
	 * @param trim - a boolean to determine if null tokens must be replaced by empty strings
	 * @return String array of tokens
	 */
	public String[] getAsStringArray(boolean trim){
		// With trim, null tokens become ""; without it they stay null.
		if ( trim ){
			String c[] = new String[this.tokens.size()];
			for(int i=0; i < this.tokens.size(); i++){
				c[i]=this.getTokenAt(i);
			}
			return c;
		}
		
		String c[] = new String[0];
		return this.tokens.toArray(c);
	}
	
	/**
	 * Removes the null and blank string tokens 
	 * @return
	 */
	public String[] getAsStringArrayWithoutEmptyValues(){
		String[] candidate = getAsStringArray();
		List<String> result = new ArrayList<String>();
		for(String string : candidate) {
			if ( string != null ) {
				if ( !string.trim().isEmpty() ) {
					result.add(string);
				}
			}
		}
		
		String c[] = new String[0];
		return result.toArray(c);		
	}
	
	/**
	 * Put together the tokens that existed in the source came together
	 * into a string and return as a string
	 * @param fromLast
	 * @return
	 */
	public String getLastTokensCombined(int fromLast) {
		int tCount = getTokenCount();
		
		// When fromLast covers every token, the source string is returned unchanged, with its
		// original delimiters and any dropped empty tokens.
		if ( fromLast >= tCount )
			return this.original;
		
		StringBuffer b = new StringBuffer();
		// E.g. [a, b, c, d] with "," and fromLast 2 gives "c,d". 0 or a negative value gives "".
		int startingTokenIndex = tCount - fromLast ;
		
		for(int i=startingTokenIndex; i < tCount ; i++) {
			if ( i > startingTokenIndex )
				b.append(this.delimiter); // Put a delimiter for all other tokens than the first
			
			b.append(this.getTokenAt(i));
		}
		
		return b.toString();
	}
	
	/**
	 * This will simplify the processing CSV data whose one of the trailing columns is a comment. This 
	 * will not be possible without the same delimiter
	 * @param fromIndex
	 * @return
	 */
	public String getRemainingDataAfter(int fromIndex) {
		StringBuffer answer = new StringBuffer(1024);
		int totalTokens = getTokenCount();
		// Starts after fromIndex: [a, b, c, d] with fromIndex 1 gives "c,d", -1 gives all tokens,
		// and an index past the end gives "".
		for(int i = fromIndex+1 ; i < totalTokens; i++) {
			if ( i == totalTokens-1)
				answer.append(getTokenAt(i)); // No delimiter required at the end
			else
				answer.append(getTokenAt(i)).append(this.delimiter);
		}
		
		return answer.toString();
	}
	
	/**
	 * The index starts from zero. If there are only 2 tokens, valid values are 0
	 * to 1
	 * @param index - The index from where the token is to be retrieved
	 * @return The token at the requested index. If the index is not 
	 * available, or on encountering an exception, a blank string
	 * ("") is returned. 
	 * @return A token representation at the specified index and 
	 * a blank string on encountering an exception.
	 */
	public String getTokenAt(int index){
		if ( index >= this.tokens.size())
			return "";
		// A negative index throws here and is caught, so this method never throws and never
		// returns null.
		try {
			if ( this.tokens.get(index) == null){
				return "";
			}
			return this.tokens.get(index);
		} catch (IndexOutOfBoundsException e) {
			return "";
		}
	}
	/**
	 * Should never throw ArrayIndexOutOfBounds error
	 * @param index
	 * @param nullValue
	 * @return
	 */
	public String getTokenAt(int index, String nullValue) {
		String candidate = getTokenAt(index);
		// Both a missing index and an empty token give nullValue.
		return ( candidate == null || candidate.length() == 0 ? nullValue : candidate);
	}
	
	public int getTokenAtAsInt(int index, int nullValue) {
		// A missing or empty token is passed on as the text of nullValue, and nullValue is also
		// the parser's fallback.
		String candidate = getTokenAt(index, ""+nullValue);
		return TGlob.strToInt(candidate, nullValue);
	}
	
	public long getTokenAtAsLong(int index, int nullValue) {
		String candidate = getTokenAt(index, ""+nullValue);
		return TGlob.strToLong(candidate, nullValue);
	}
	
	/**
	 * Returns the number of tokens currently available
	 * @return The current number of tokens
	 */
	public int getTokenCount(){
		return this.tokens.size();
	}
	
	/**
	 * Returns the list object of the tokens built so far.
	 * @return The list containing the tokens
	 */
	public List<String> getTokenList(){
		return tokens;
	}
	
	/**
	 * This will return an array of tokens. If a particular token is NULL, then
	 * it will be represented as empty string ("")
	 * @return A string array of all the tokens
	 */
	public String[] getTokensAsStringArray(){
		int totalTokens = getTokenCount();
		String[] result = new String[totalTokens];
		
		for(int i = 0 ; i < totalTokens ; i++)
			result[i] = this.getTokenAt(i);
		
		return result;
	}

	/**
	 * Checks if the current token list is empty
	 * @return True if empty
	 */
	public boolean isEmpty() {
		// A null list counts as empty.
		if ( tokens != null && tokens.size() != 0)
			return false;
		else
			return true;
	}

	/**
	 * Returns an iterator over the elements of the current tokenHolder
	 * @return an iterator over this tokenHolder
	 */
	public Iterator<String> iterator() {
		return this.tokens.iterator();
	}

	/**
	 * Prints out the tokens currently in the list
	 */
	public void printToStdout(){
		for(int i = 0 ; i < getTokenCount(); i++){
			System.out.println("Index "+i +" ["+this.getTokenAt(i)+"]");
		}
	}
	
	/**
	 * Removes the passed in object from the tokens list. If the list contains 
	 * multiple elements with the same value, will remove the first occurrence.
	 * @return True if the object was removed from the list
	 */
	public boolean remove(Object o) {
		return this.tokens.remove(o);
	}

	/**
	 * Removes all the elements from the tokens list that contains elements
	 * in the passed in collection (c)
	 * @param c - Collection of elements to be removed from the current tokens list
	 * @return True if the current tokens list was modified
	 */
	public boolean removeAll(Collection<?> c) {
		return this.tokens.removeAll(c);
	}

	/** Retains  only the elements in the current list 
	 * that are contained in the specified collection.
	 * @param c - Elements to be retained in the current tokens list 
	 * @return True if the current tokens list was modified
	 */
	public boolean retainAll(Collection<?> c) {
		return this.tokens.retainAll(c);
	}

	/**
	 * Replaces the content present at the specified index. 
	 * Values passed in as null are stored as Java null value.
	 * @param tValue - the new value to be placed at the specified index
	 * @param index - the index where the value should be placed
	 */
	public void setTokenAt(String tValue, int index){
		// Out-of-range indexes, including negative ones, are silently ignored; the list never
		// grows here.
		if (index >= this.tokens.size()){
			return;
		}
		try {
			this.tokens.set(index, tValue);
		} catch (IndexOutOfBoundsException e) {
		}
	}

	/**
	 * Number of items in the token list
	 * @return - Size of the current token list
	 */
	public int size() {
		return getTokenCount();
	}

	/**
	 * Returns the underlying list containing the tokens as an
	 * array of objects 
	 * @return An array containing all of the tokens in the underlying list.
	 */
	public Object[] toArray() {
		return this.tokens.toArray();
	}

	/**
	 * Returns an array containing all of the elements in this list in proper sequence
	 * @param a - the array into which the elements of this list are to be
     *        stored, if it is big enough; otherwise, a new array of the same
     *        runtime type is allocated for this purpose.
	 * @return T[]
	 */
	public <T> T[] toArray(T[] a) {
		return this.tokens.toArray(a);
	}

}
