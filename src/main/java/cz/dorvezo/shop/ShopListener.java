/*
 * Receives a purchase check in stages: start and result of the local step, then of the server step
 * if needed, then a final verdict.
 */
package cz.dorvezo.shop;

import java.util.List;

public interface ShopListener {
	void onResult(boolean result);
	void onLocalResult(boolean result, List<String> addonsBought, List<String> addonsNotBought);
	void onServerResult(boolean result, List<String> addonsBought, List<String> addonsNotBought);
	void onLocalCheckStart();
	void onServerCheckStart();
}
