/*
 * Holds a game's assist links and texts, read once from a JSON object in the constructor and then
 * exposed read-only through getters. Each field is copied with optString from one "game_assist_"
 * key, so a missing key gives optString's fallback instead of an exception. The game-circle action
 * is the one guarded field.
 */
package cn.m4399.operate.model;

import org.json.JSONObject;

public class GameAssistInfo {
    private String websiteAction;
    private String gameCircleAction;
    private String strategyAction;
    private String recommend;
    private String video;
    private String giftAction;
    private String gameCircleWap;
    private String giftWap;
    private String strategyWap;

    public GameAssistInfo(JSONObject json) {
        websiteAction = json.optString("game_assist_website_action");
        // isNull is true both for a missing key and for JSON null, so getGameCircleAction can
        // return null, unlike the other getters.
        if (!json.isNull("game_assist_game_circle_action")) {
            gameCircleAction = json.optString("game_assist_game_circle_action");
        }
        strategyAction = json.optString("game_assist_strategy_action");
        recommend = json.optString("game_assist_recommend");
        video = json.optString("game_assist_vedio");
        giftAction = json.optString("game_assist_gift_action");
        gameCircleWap = json.optString("game_assist_game_circle_wap");
        giftWap = json.optString("game_assist_gift_wap");
        strategyWap = json.optString("game_assist_strategy_wap");
    }

    public String getWebsiteAction() {
        return websiteAction;
    }

    public String getGameCircleAction() {
        return gameCircleAction;
    }

    public String getStrategyAction() {
        return strategyAction;
    }

    public String getRecommend() {
        return recommend;
    }

    public String getVideo() {
        return video;
    }

    public String getGiftAction() {
        return giftAction;
    }

    public String getGameCircleWap() {
        return gameCircleWap;
    }

    public String getGiftWap() {
        return giftWap;
    }

    public String getStrategyWap() {
        return strategyWap;
    }
}
