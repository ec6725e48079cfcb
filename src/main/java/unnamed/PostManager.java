/*
 * Stores library entries as Category records in a static persistent store that openStore opens
 * once, with sorting on field 2, and closeStore drops. addPost and updatePost return false when
 * the store is closed or the call throws; deletePost and listPosts use the store without checking
 * that it is open.
 */
package unnamed;

import java.util.Vector;

public final class PostManager
{
	private static PersistentStore store=null;


	public static boolean openStore ()
	{
		if(store==null){
			try{
				store=PersistentStore.open("S_C", true, Category.class);
				store.setSortKey(2,1);
			}
			catch(final Exception e){
				System.out.println(StringFormatter.substituteFirst("DB couldn't be opened.({%1})", e.getMessage()));
			}
		}
		// As in openStore elsewhere, true means the store could not be opened.
		if(store==null)
			return true;
		return false;
	}




	public static void closeStore()
	{
		if(store!=null){
			store.close();
			store=null;
		}
	}





	public static boolean addPost(final Category post)
	{
		if(store!=null){
			try{
				store.addItem(post);
				return true;  
			}
			catch(final Exception e){
			}
		}
		return false;
	}




	public static boolean updatePost(final Category post)
	{
		if(store!=null){
			try{
				store.updateItem(post);
				return true;
			}
			catch(final Exception e){
			}
		}
		return false;
	}




	public static boolean deletePost(final Category category)
	{
		try{
			// Any exception from the removal, including one from a closed store, gives false.
			store.removeItem(category);
			return true;
		}
		catch(final Exception e2){
			return false;
		}
	}




	public static Category[] listPosts()
	{
		final Vector vector=store.getAll();
		final Category[] result=new Category[vector.size()];
		vector.copyInto(result);
		return result;
	}
}
