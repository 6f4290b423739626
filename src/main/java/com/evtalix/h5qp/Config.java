/*
 * Keeps the game folder's downloaded-sub-game record as one JSON text file. Each call reads the
 * file again, and setConfig rewrites the whole object. Both methods are synchronized, so calls on
 * one instance do not interleave a read and a write.
 */
package com.evtalix.h5qp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.IOException;

/**
 * The game folder's config.cnf: a JSON object of sub-game name to 1 once it is downloaded.
 */
public class Config {
    private final String filePath;

    public Config(String filePath) {
        this.filePath = filePath;
    }

    public synchronized String getConfig() {
        String text = ComFunc.readFile(filePath);
        // A missing or empty file reads as "{}", so callers can always parse an object.
        return text.isEmpty() ? "{}" : text;
    }

    public synchronized void setConfig(String name, int value) {
        JSONObject obj = JSON.parseObject(getConfig());
        obj.put(name, value);
        try {
            ComFunc.writeFile(filePath, obj.toJSONString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
