/*
 * Pairs a ProductClass with a set of regular expressions and reports whether a name fully matches
 * any of them.
 */
package com.ralrezo;

import java.util.Iterator;
import java.util.Set;

public final class ProductClassFilter
{
    private ProductClass productClass;

    private Set patterns;

    public ProductClassFilter(ProductClass productClass, Set patterns)
    {
      this.productClass = productClass;
      this.patterns = patterns;
    }

    public final ProductClass getProductClass()
    {
        return this.productClass;
    }

    /**
     * Returns false for a null name or a null pattern set; otherwise it stops at the first pattern
     * that matches the whole name, so patterns {"PH.*"} give true for "PH10" and false for
     * "XPH10".
     */
    public final boolean matches(String name)
    {
      boolean match = false;
		
      if (this.patterns != null && name != null)
      {
    	    		Iterator iterador = this.patterns.iterator();
    	    		
    	    		while (iterador.hasNext())
    	    		{
    	    				String expresion = (String)iterador.next();
        	        
        	        if (name.matches(expresion))
        	        {
        	            match = true;
        			        break;
        	        }
    	    		}
      }
		
      return match;
    }
}
