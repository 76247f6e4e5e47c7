/*
 * Keeps string parameters in a map, with parsed Integer and Double copies cached beside them and a
 * set of names explicitly set to null. Setters keep these in step: a name sits in parameters or in
 * nullvalues, never both, and the numeric caches hold only names in parameters. Typed getters use
 * the cache first, then parse the string.
 */
package com.belsanor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map based implementation of ParameterContainer.
 * 
 */
public class SimpleParameterContainer implements ParameterContainer {

	private Map<String, String> parameters = new HashMap<String, String>();
	private Map<String, Integer> ivalues = new HashMap<String, Integer>();
	private Map<String, Double> dvalues = new HashMap<String,Double>();
	private Set<String> nullvalues = new HashSet<String>();
	
	@Override
	public void set(String name, String s) {
		if (s == null) {
			this.setNull(name);
		}else {
			this.nullvalues.remove(name);
			this.parameters.put(name, s);
			
			// E.g. "42" is cached in both numeric maps, "4.5" only as a double, "abc" in neither;
			// failed parses clear stale entries.
			try {
				Integer i = Integer.parseInt(s);
				this.ivalues.put(name, i);
			} catch(NumberFormatException e) {
				this.ivalues.remove(name);
			}
			
			try {
				Double d = Double.parseDouble(s);
				this.dvalues.put(name, d);
			} catch(NumberFormatException e) {
				this.dvalues.remove(name);
			}
		}
	}
	
	private void setNull(String name) {
		this.parameters.remove(name);
		this.ivalues.remove(name);
		this.dvalues.remove(name);
		this.nullvalues.add(name);
	}
	
	@Override
	public String get(String name) {
		return this.parameters.get(name);
	}
	
	@Override
	public String get(String name, String defaultValue) {
		String ret = get(name);
		if (ret==null) ret = defaultValue;
		return ret;
	}

	@Override
	public void setInt(String name, Integer i) {
		if (i==null) {
			this.setNull(name);
		}else {
			this.nullvalues.remove(name);
			// Drops any cached double, so getDouble for this name falls back to parsing the stored
			// string, e.g. "7" gives 7.0.
			this.dvalues.remove(name);
			this.ivalues.put(name, i);
			this.parameters.put(name, String.valueOf(i));
		}
	}
	
	@Override
	public Integer getInt(String name) {
		Integer ret = null;
		
		Integer i = this.ivalues.get(name);
		if (i != null) {
			ret = i;
		} else {
			// slow (but guaranteed) conversion from stored string value
			final String str = this.parameters.get(name);
			if (str != null) {
				try {
					i = Integer.parseInt(str);
					ret = i;
				}catch(NumberFormatException e) {
					// ignore silently
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public Integer getInt(String name, int defaultValue) {
		Integer ret = getInt(name);
		if (ret==null) ret = defaultValue;
		return ret;
	}
	
	@Override
	public void setDouble(String name, Double d) {
		if (d==null) {
			this.setNull(name);
		}else {
			this.nullvalues.remove(name);
			// Drops any cached integer; getInt then parses the string, and String.valueOf(2.0) is
			// "2.0", which fails, so getInt returns null.
			this.ivalues.remove(name);
			this.dvalues.put(name, d);
			this.parameters.put(name, String.valueOf(d));
		}
	}
	
	@Override
	public Double getDouble(String name) {
		Double ret = null;
		
		Double d = this.dvalues.get(name);
		if (d != null) {
			ret = d;
		} else {
			// slow (but guaranteed) conversion from stored string value
			final String str = this.parameters.get(name);
			if (str != null) {
				try {
					d = Double.parseDouble(str);
					ret = d;
				}catch(NumberFormatException e) {
					// ignore silently
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public Double getDouble(String name, double defaultValue) {
		Double ret = getDouble(name);
		if (ret==null) ret = defaultValue;
		return ret;
	}

	@Override
	public List<String> getAvailableParameterList() {
		final List<String> c = new ArrayList<String>();

		c.addAll( this.parameters.keySet() );
		// kill dups if any
		this.nullvalues.removeAll(c);
		final Iterator<String> iter = this.nullvalues.iterator();
		while( iter.hasNext() ) {
			c.add( iter.next() );
		}

		return c;
	}

	@Override
	public Iterator<Map.Entry<String,String>> iterator() {
		List<Map.Entry<String,String>> params = new ArrayList<Map.Entry<String,String>>();
		params.addAll(this.parameters.entrySet());
		Map<String,String> tempMap = new HashMap<String,String>(this.nullvalues.size());
		for(String item: this.nullvalues) {
			tempMap.put(item, null);
		}
		params.addAll(tempMap.entrySet());
		return params.iterator();
	}
	
	@Override
	public int size() {
		// Counts null-set names too, so it can be non-zero while iterator yields no non-null
		// values.
		return this.parameters.size() + this.nullvalues.size();
	}
	
	@Override
	public ParameterContainer inflateWith(ParameterContainer c) throws NullPointerException {
		if (c==null) {
			throw new NullPointerException("defaultParams are null");
		}
		
		final List<String> defaultParamNames = c.getAvailableParameterList();
		for(String current : defaultParamNames) {
			if (this.get(current)==null) {
				this.set(current, c.get(current));
			}
		}
		
		return this;
	}
}
