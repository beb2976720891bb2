/*
 * Mutable profile record: type, id, name, image URL, cache file name, download flag.
 */
package com.telnodor.PDSg;

class
FacebookUser
{
	public int			UserType        	= -1;
	public String 		UserID 				= "";
	public String 		UserName 			= "";
	public String 		ImageUrl 			= "";
	public String 		ImagePath 			= "";
	public boolean 		bDownloadedImage 	= false;
}
