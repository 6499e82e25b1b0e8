/* Stand-in for the db.media library's Media (written for this project): the grid rendering service is not to be had. */
package jp.ac.tokushima_u.db.media;

public class Media {
	/** Does nothing but say so: graphs are drawn here, not on a grid. */
	public static void setupDefaultGrid(String name) {
		System.err.println("Media: no rendering grid here, -grid " + name + " is ignored.");
	}
}
