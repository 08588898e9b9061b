package io.dcloud;

import com.google.gson.JsonElement;

/**
 * The backend's answer to a list request: code 1 means success, and data holds {"data": [...]},
 * read through Data into DataItem or Ledgers.
 */
public class ResponseListData extends ResponseData {

    public static class Data {
        private JsonElement data;

        public JsonElement getData() {
            return data;
        }
    }

    /**
     * One purchase: its ledger, status ("1" counts), total price and weight, and the purity of
     * K-gold.
     */
    public static class DataItem {
        private Ledgers ledgers;
        private String status;
        private String price;
        private String weight;
        private String pureGold;

        public Ledgers getLedgers() {
            return ledgers;
        }

        public String getStatus() {
            return status;
        }

        public String getPrice() {
            return price;
        }

        public String getWeight() {
            return weight;
        }

        public String getPureGold() {
            return pureGold;
        }
    }

    /**
     * A ledger: its type is "1" gold, "2" K-gold, "3" platinum, "4" silver or "5" spot gold, and its
     * colour a "#RRGGBB" string.
     */
    public static class Ledgers {
        private long id;
        private String name;
        private String type;
        private String color;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getColor() {
            return color;
        }
    }
}
