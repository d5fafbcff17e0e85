/*
 * Holds one editor's settings as a string attribute map, plus a separate EditorKind type and an
 * enabled flag. setAttribute sends the "type" key to the kind instead of the map. getPlaceholders
 * scans attribute values for %name% tokens, and compareTo orders editors by kind.
 */
package com.ralrezo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProductInfo implements Comparable
{
    
    private HashMap attributes = new HashMap();

    private EditorKind type;

    private boolean enabled = true;
    
    /**
     * Attribute keys whose values getPlaceholders skips.
     */
    private static final List nonCriticalKeys = Arrays.asList(new String[]
    {
    		"NON_CRITICAL_ATTRIBUTE"
    });

    public final String getId()
    {
        return (String)attributes.get("id");
    }

    public final EditorKind getType()
    {
        return this.type;
    }

    public final String getTitle()
    {
        String title = (String)attributes.get("title");

        if(null != title)
        {
            return title;
        }
        else
        {
            return "";
        }
    }

    /**
     * A "type" value is compared with each EditorKind's toString; an unknown value leaves the
     * current type unchanged and stores nothing. Any other key is stored in the map, replacing a
     * previous value.
     */
    public final void setAttribute(String key, String value)
    {
        if("type".equals(key))
        {
    		EditorKind values[] = EditorKind.values();
    		EditorKind ek;
    		int n = values.length;
    		      
    		for (int i = 0; i < n; i++)
    		{
    		   ek = values[i];
    		   
           if (ek.toString().equals(value))
           {
        	     type = ek;
           }
    		}
        }
        else
        {
            attributes.put(key, value);
        }
    }

    public final String getAttribute(String key)
    {
        return (String)attributes.get(key);
    }

    public final HashMap getAttributes()
    {
        return attributes;
    }

    /**
     * Collects the text between each pair of percent signs in every scanned value, and a token
     * shaped like name(arg) yields only arg. For example, "%upper(title)% - %size%" gives title
     * and size. Order across keys follows HashMap iteration, and a token that repeats appears once
     * for each occurrence.
     */
    public final List getPlaceholders()
    {
      List placeholders = new ArrayList();
      String key, str;
    	Matcher matcher;
    	
    	Pattern p = Pattern.compile("%([^%]+)%");

    	for (Iterator i = attributes.keySet().iterator(); i.hasNext();)
    	{
        	key = (String)i.next();
        	
        	if (nonCriticalKeys.contains(key) == false)
        	{
            str = (String)this.attributes.get(key);
            
            matcher = p.matcher(str);
            
            while (matcher.find())
            {
                String key1 = matcher.group(1);
                String pattern = "([a-zA-Z]+)\\(([^()]+)\\)";
    
                if(key1.matches(pattern))
                {
                    key1 = key1.replaceAll(pattern, "$2");
                    placeholders.add(key1);
                }
                else
                {
                    placeholders.add(key1);
                }
            }
        	}
    	}
      
      return placeholders;
    }

    public final boolean isEnabled()
    {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Orders editors by EditorKind declaration order and throws IllegalArgumentException when
     * either type is still unset.
     */
    @Override
    public final int compareTo(Object o)
    {
        ProductInfo pi = (ProductInfo)o;
        EditorKind ek1;
        EditorKind ek2;
        
        ek1 = this.type;
        ek2 = pi.type;

        if(ek1 == null || ek2 == null)
        {
            throw new IllegalArgumentException("Product Type is null");
        }
        else
        {
        		int i = ek1.compareTo(ek2);
        		return i;
        }
    }

}
