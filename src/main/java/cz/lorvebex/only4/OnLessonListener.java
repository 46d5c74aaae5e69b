/*
 * Host callbacks used by LessonsFragment for opening, purchasing and querying lessons by SKU.
 */
package cz.lorvebex.only4;

import java.util.List;

public interface OnLessonListener {
	public void onLessonSelected(Lesson lesson);
	public void purchaseProduct(String sku, int requestCode, LessonsFragment listener);
	public void queryProducts(List<String> skus, LessonsFragment lessonsFragment);
}
