/*
 * Hands out one shared ChatBinder created on the first call; the repository and context passed on
 * later calls are ignored.
 */
package com.handmark.friendcaster.chat.binder;

import android.content.Context;

import com.handmark.friendcaster.chat.repository.IChatRepository;

public class BinderSingleton {
	
	protected BinderSingleton() {}
	
	private static ChatBinder instance = null;
	   
	   public static ChatBinder getInstance(IChatRepository repo, Context c) {
	      if(instance == null) {
	         instance = new ChatBinder(repo, c);
	      }
	      return instance;
	   }
}
