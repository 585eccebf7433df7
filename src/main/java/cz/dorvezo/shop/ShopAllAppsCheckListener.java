/*
 * Receives a full server check of a list of items; both lists are null when the check failed.
 */
package cz.dorvezo.shop;

import java.util.List;

public interface ShopAllAppsCheckListener {
	void onCheckServerResult(List<String> addonsBought, List<String> addonsNotBought);
}
