package com.fenrotia.webserver;

import java.util.Vector;

//-------------------------------------
public final class MenuBuilder
{

/**
 * Adds the menu entries of an XML node and of all its children.
 * @param win CtrlWin - window that gets the menu
 * @param parentMenu Object  - parent menu vector
 * @param node XmlElement  - menu node
 */
   static void buildMenu(final CtrlWin win, final Object parentMenu, final XmlElement node)
    {//buildMenu()
    // Stays null when there is no session, so children of a submenu then get a null parent.
    Vector v = null;
    String sName = node.getAttribute("name");
    int nchcount = 0;
        if (node.children!=null)
        nchcount = node.children.size();
        
      // A node with no children is a leaf item; one with children opens a submenu.
      if (nchcount 	== 0)
      	{//if nchcount
        String sid = node.getAttribute("id");
        int nId = -1;
        // A leaf with no id attribute is added with id -1; a non-numeric id throws
        // NumberFormatException.
        if (sid != null)
        nId = Integer.parseInt(sid);
        
        // An item named "Exit" is added only for a config window.
        if (!sName.equals("Exit") || win.bConfigWindow)  //exit only for cfg
			{
            if (sName.equals("sep"))
            ControlHelper.collectEntry(win, parentMenu, 4L, -1, "sep");
            else
            ControlHelper.collectEntry(win, parentMenu, 0L, nId, sName);
         	}
      	} //if nchcount
    else
    	{
          if (win.session != null)
          	{
            // The submenu vector holds its title first, then its child entries.
            v = new Vector(10, 12);
            v.add(sName);
            ((Vector) parentMenu).add(v);
          	}
            
        for(int n = 0; n < nchcount; n++)
        	{
            XmlElement nd = (XmlElement) node.children.elementAt(n);
            buildMenu(win, v, nd);
        	}//forn
        	
     }//else
    }//buildMenu()  
    
   
   
}//MenuBuilder
