package com.belsanor.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Container which holds a set of parameters. Can be treated as a typical HashMap with additional intelligent methods.
 * 
 */
public interface ParameterContainer {
	
	/**
	 * set a {name,value} pair
	 * 
	 * @param name
	 * @param value
	 */
	public void set(String name, String value);
	
	/**
	 * retrieve value stored with name param.
	 * 
	 * @param name
	 * @return value or null
	 */
	public String get(String name);
	
	/**
	 * retrieve value stored with name param.
	 * 
	 * @param name
	 * @param defaultValue
	 * @return value or default value
	 */
	public String get(String name, String defaultValue);
	
	/**
	 * stores integer value by also setting it as a string value.
	 * 
	 * @param name
	 * @param value
	 */
	public void setInt(String name, Integer value);
	
	/**
	 * retrieves integer value. guaranteed conversion from the string representation.
	 * 
	 * @param name
	 * @return integer or null
	 */
	public Integer getInt(String name);
	
	/**
	 * retrieves integer value. guaranteed conversion from the string representation.
	 * 
	 * @param name
	 * @param defaultValue
	 * @return integer or default value
	 */
	public Integer getInt(String name, int defaultValue);
	
	/**
	 * stores double value by also setting it as a string value.
	 * 
	 * @param name
	 * @param value
	 */
	public void setDouble(String name, Double value);
	
	/**
	 * retrieves double value. guaranteed conversion from the string representation.
	 * 
	 * @param name
	 * @return double or null
	 */
	public Double getDouble(String name);
	
	/**
	 * retrieves Double value. guaranteed conversion from the string representation.
	 * 
	 * @param name
	 * @param defaultValue
	 * @return double or default value
	 */
	public Double getDouble(String name, double defaultValue);
	
	/**
	 * retrieves keys of all set/unset parameters
	 * 
	 * @return List of parameter keys
	 */
	public List<String> getAvailableParameterList();
	
	/**
	 * retrieves all SET (!) name/value pairs. 
	 * If param value is null then the set String value is null (unset).
	 * Retrieves Iterator of List of Maps Entry<String,String>.
	 * 
	 * @return key/value pairs. value is null if it has been set to null (or removed)
	 */
	public Iterator<Map.Entry<String,String>> iterator();
	

	/**
	 * amount of available parameters
	 * 
	 * @return amount of available parameters
	 */
	public int size();
	
	/**
	 * sets all parameters within this container which have not yet been set
	 * 
	 * @param defaultParams
	 * @return ParameterContainer for chaining calls
	 * @throws NullPointerException if defaultParams is null
	 */
	public ParameterContainer inflateWith(ParameterContainer defaultParams) throws NullPointerException;
}
