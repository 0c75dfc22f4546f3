/*
 * Holds the single server lookup used at login, which sends email, usuario and password to the
 * user endpoint through JsonHandler.
 */
package com.dalratix.policetracker;

import com.dalratix.policetracker.json.JsonHandler;

import java.io.IOException;
import java.util.List;

public class Querier 
{
	static Querier querier;
	
	public static Querier getInstance()
	{
		if(querier==null)
			querier=new Querier();
		
		return querier;
	}
	
	public List getUser(String email, String usuario, String password) 
	{
		// Stays null on an IOException, and callers treat null as a connection error rather than
		// as no match.
		List list=null;
		
		try 
		{
			JsonHandler json = new JsonHandler();
			list = json.load	("https://api.example/notificatorws/usuariopoli.json",	
								new String[]{"email","usuario","password"},
								new String[]{email,usuario,password}, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	
		return list;
	}

}
