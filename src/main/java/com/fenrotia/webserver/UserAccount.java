/*
 * Holds one user account: its groups, access rules, saved and temporary attributes, idle timeout
 * and password history. The constructor runs init and then makes sure the user has a data folder.
 * Group membership is kept on both sides: init adds each SessionGroup to groups and this account
 * to that group's entries, and dispose removes both links. Attribute changes call
 * PasswordManager.save only when save is true and the attribute is not temporary.
 */
package com.fenrotia.webserver;

import java.io.File;
import java.util.Vector;

final class UserAccount
{
   int number;
   int level;
   int type;
   String userName;
   String homeDirectory;
   String fullName;
   /**
    * Each SessionGroup listed here also holds this account in its entries.
    */
   Vector groups;
   Vector rules;
   /**
    * NamePair entries matched by name, ignoring case; tempAttributes live beside them and are
    * never saved.
    */
   LockedVector attributes;
   LockedVector tempAttributes;
   /**
    * Idle timeout in seconds; init sets it to 180 and a saved SYSINACTIVITY attribute replaces it.
    */
   int timeoutSeconds;

   int loginCount;
   /**
    * Reset to -1 by init and by pushPasswordHistory, together with loginCount reset to 0.
    */
   int cursor;
   private boolean disposed=false;
   //__________________________________________________________________
   UserAccount(int num,int type,String userid,String homedir,String fulln,int level,String sgroupsString)
   {
      init(num,type,userid,homedir,fulln,level,sgroupsString);
      //each user gets a data folder of its own
      String datadir="@data/"+userid;
      // Lowercasing means user ids that differ only in case map to the same folder.
      datadir=datadir.toLowerCase();
      datadir=FileUtil.resolvePath(datadir);
      File datadirFile=new File(datadir);
      // An existing folder is reused as is; the parent @data folder is made with it on a first
      // start, and a failed create goes unnoticed.
      if(datadirFile.exists()&&datadirFile.isDirectory()) {
         //folder already exists
      } else datadirFile.mkdirs();
   }
   //__________________________________________________________________
   final int indexOfGroup(String sgroupName)
   {
      // Group names are compared case-sensitively; -1 means the account is not in that group.
      for(int i=0;i<groups.size();i++)
      {
         SessionGroup pg=(SessionGroup)groups.elementAt(i);

         if(sgroupName.equals(pg.name)) return i;
      }
      return -1;
   }
   //__________________________________________________________________
   final String getAttribute(String name,boolean temp)
   {
      // Returns the value of the first pair whose name matches ignoring case, or null when none
      // matches.
      LockedVector which=attributes;
      if(temp) which=tempAttributes;
      for(int i=0;i<which.size();i++)
      {
         NamePair p=(NamePair)which.get(i);
         if(p.name!=null&&p.name.equalsIgnoreCase(name)) return p.value;
      }
      return null;
   }
   final void dispose()
   {
      // The flag makes a second call, such as the one from finalize after an explicit dispose, do
      // nothing.
      if(disposed) return;
      disposed=true;
      if(rules!=null) while(rules.size()!=0) rules.remove(0);
      rules=null;
      // Each group drops this user's entry by name, so this loop must run before userName is
      // cleared below.
      while(groups.size()!=0)
      {
         SessionGroup sg=(SessionGroup)groups.elementAt(0);
         int userIndex=sg.findIndex(userName);
         if(userIndex>=0) sg.entries.remove(userIndex);
         groups.remove(0);
      }
      if(groups!=null)
      {
         while(groups.size()!=0)
         {
            ((SessionGroup)groups.elementAt(0)).close();
         }
         groups=null;
      }
      userName=null;
      //clear the references clients still hold to this account
      for(int i=WebClient.clients.size()-1;i>=0;i--)
      {
         WebClient wc=(WebClient)WebClient.clients.get(i);
         if(wc.agentEntry==this)
         {
            wc.agentEntry=null;
         }
      }
   }
   final void init(int num,int _type,String userid,String homedir,String fulln,int lvl,String sgroupsString)
   {
      number=num;
      type=_type;
      userName=userid;
      homeDirectory=homedir;
      fullName=fulln;
      level=lvl;
      rules=null;
      loginCount=0;
      cursor=-1;
      // Each comma-separated name is looked up, and an unknown one gets a new SessionGroup added
      // to PasswordManager.userGroups, so later accounts naming it share the same group.
      String groupArray[]=NetTextUtil.splitTokens(',',sgroupsString,50);
      groups=new Vector(12,1);
      for(int i=0;i<groupArray.length;i++)
      {
         SessionGroup group=PasswordManager.findGroup(groupArray[i]);
         if(group==null)
         {
            group=new SessionGroup(groupArray[i]);
            PasswordManager.userGroups.add(group);
         }
         groups.add(group);
         group.entries.add(this);
      }
      attributes=new LockedVector(12,10);
      timeoutSeconds=180;
      tempAttributes=new LockedVector(12,10);
   }
   //returns true when a new attribute was added, false when an existing one was updated
   final boolean setAttribute(String name,String value,boolean save,boolean temp)
   {
      LockedVector attrs=attributes;
      if(temp) attrs=tempAttributes;
      else if(name.equalsIgnoreCase("SYSINACTIVITY")) timeoutSeconds=Integer.parseInt(value)*60;
      for(int i=0;i<attrs.size();i++)
      {
         NamePair pair=(NamePair)attrs.get(i);
         if(pair.name!=null&&pair.name.equalsIgnoreCase(name))
         {
            pair.value=value;
            if(save&&!temp) PasswordManager.save();
            return false;
         }
      }
      //no match: add a new pair
      attrs.add(new NamePair(name,value));
      if(save&&!temp) PasswordManager.save();
      return true;
   }
   //a trailing '*' removes every attribute starting with the preceding prefix
   final boolean removeAttribute(String name,boolean save,boolean temp)
   {
      int len=name.length();
      boolean wildcard=false;
      // "SYS*" removes every name that starts with "SYS", ignoring case; an exact name removes
      // only the first match.
      if(name.charAt(len-1)=='*') wildcard=true;
      LockedVector attrs=attributes;
      if(temp) attrs=tempAttributes;
      boolean removed=false;
      for(int i=0;i<attrs.size();i++)
      {
         NamePair pair=(NamePair)attrs.get(i);
         if(pair==null||pair.name==null) continue;
         if((!wildcard&&pair.name.equalsIgnoreCase(name))||(wildcard&&pair.name.regionMatches(true,0,name,0,len-1)))
         {
            attrs.removeAt(i);
            removed=true;
            if(!wildcard) break;
            // Stepping back lets slot i be examined again after a removal.
            i--;
         }
      }
      // The save runs even when nothing was removed.
      if(save&&!temp) PasswordManager.save();
      return removed;
   }
   /**
    * SYSPASSPREV holds alternating tries~password tokens, e.g. "1~a~2~b" plus (3,"c") gives
    * "1~a~2~b~3~c". Once 50 or more tokens exist, the oldest pair is dropped before the new one is
    * appended. Both attributes are set without saving, so the caller must save.
    */
   final void pushPasswordHistory(String newPass,int tries)
   {
      String swiz=getAttribute("SYSPASSPREV",false);
      if(swiz==null) swiz=""+tries+"~"+newPass;
      else
      {
         String swizArr[]=NetTextUtil.splitTokens('~',swiz,50);
         if(swizArr.length>=50)
         {
            //history full: drop the oldest pair
            String swiz2="";
            for(int m=2;m<swizArr.length;m+=2)
            {
               if(m==2) swiz2+=swizArr[m]+"~"+swizArr[m+1];
               else swiz2+="~"+swizArr[m]+"~"+swizArr[m+1];
            }
            swiz=swiz2+"~"+tries+"~"+newPass;
         } else
         {
            swiz+="~"+tries+"~"+newPass;
         }
      }
      setAttribute("SYSPASSPREV",swiz,false,false);
      setAttribute("SYSPASSTIME",String.valueOf(System.currentTimeMillis()/1000L),false,false);
      cursor=-1;
      loginCount=0;
   }
   final String groupNames()
   {
      String str="";
      for(int i=0;i<groups.size();i++)
      {
         SessionGroup grp=(SessionGroup)groups.elementAt(i);
         if(i!=0) str+=",";
         str+=grp.name;
      }
      return str;
   }
   //__________________________________________________________________
   @Override
   protected final void finalize() throws Throwable
   {
      dispose();
      super.finalize();
   }
   final boolean canAccess(String url)
   {
      if(rules==null||rules.size()==0) return true;
      if(url==null) return false;
      if(url.equalsIgnoreCase(userName)) return true;
      DeviceMap rr=null;
      if(rules!=null)
      {
         for(int i=0;i<rules.size();i++)
         {
            rr=(DeviceMap)rules.elementAt(i);
            if(url.equals(rr.name)) break;
            rr=null;
         }
      }
      if(rr!=null) return true;
      return false;
   }
   //__________________________________________________________________
}
