/*
 * Lays out a list that mixes ad rows with user content rows, and answers questions about that
 * layout. The first createDataSource overload predicts where ads fall from a start position and an
 * interval, reusing ad info from ads already shown. extractAds pulls those ads back out of a
 * layout. The three-argument overload turns a predicted layout into the actual one by filling
 * empty ad slots from the latest ads and dropping slots it cannot fill. get merges existing and
 * new ad info up to a predicted count, and the index helpers map a row position to an index into
 * the ad or user data.
 */
package com.amoad;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * NativeViewAdapterヘルパークラス
 */
class NativeViewAdapterHelper {
    /**
     * Selects which kind of row indexAtPosition reports an index for; a row of the other kind
     * gives -1.
     */
    static enum IndexRowType { 
        INDEX_AD, INDEX_USER_CONTENT;
    }

    /**
     * Datasourceを生成する.<br/>
     * 
     * @param context コンテキスト
     * @param userDataSrcCount ユーザデータ数
     * @param adDisplayStartPosition 広告を開始する位置
     * @param adDisplayPositionInterval 広告の表示間隔
     * @param currentAds 現在表示済みの広告
     * @return 予測される広告を含んだデーターソース
     */
    static List<NativeViewTableCellInfo> createDataSource(final Context context,
            final int userDataSrcCount, final int adDisplayStartPosition,
            final int adDisplayPositionInterval, final List<NativeViewAdapter.NativeViewItem> currentAds) {
        
        // A zero or negative count yields null, not an empty list, so callers must check for null.
        if (0 >= userDataSrcCount) {
            return null;
        }
        
        // A start position or interval of -1 means ads are not configured, so no layout is
        // produced.
        if(!existsBeginIndex(adDisplayStartPosition) ||
                !existsInterval(adDisplayPositionInterval)) {
            return null;
        }

        final int currentAdsCount = null != currentAds ? currentAds.size() : 0;
        final List<NativeViewTableCellInfo> prospecteds = new ArrayList<>();

        int srcCount = 0;
        int adCount = 0;
        // The loop ends once every user item is placed, so no ad row follows the last user row.
        // With start 1, interval 3 and 4 user items, rows come out as user0, ad0, user1, user2,
        // ad1, user3.
        for (int i = 0; srcCount < userDataSrcCount; i++) {

            NativeViewTableCellInfo cellInfo = new NativeViewTableCellInfo();
            if (isAdPositon(
                    i, adDisplayStartPosition, adDisplayPositionInterval)) {
                 
                // Predicted ad slots past the ads already shown get null info; the three-argument
                // overload fills them later or drops them.
                if(currentAdsCount > adCount) {
                    cellInfo.mAdInfo = currentAds.get(adCount).mInfo;
                } else {
                    cellInfo.mAdInfo = null;
                }
                cellInfo.mExistAdRow = true;
                // On ad rows mPositionIndex counts ads; on user rows it is the user item index.
                cellInfo.mPositionIndex = adCount++;
            } else {
                cellInfo.mExistAdRow = false;
                cellInfo.mPositionIndex = srcCount++;
            }

            prospecteds.add(cellInfo);
        }
        return prospecteds;
    }

    /**
     * Datasourceを生成する.<br/>
     * 
     * @param context コンテキスト
     * @param userDataSrcCount ユーザデータ数
     * @return データーソース
     */
    static List<NativeViewTableCellInfo> createDataSource(final Context context,
            final int userDataSrcCount) {

        // Same null result as the other overload for a zero or negative count.
        if (0 >= userDataSrcCount) {
            return null;
        }

        final List<NativeViewTableCellInfo> prospecteds = new ArrayList<>();
        NativeViewTableCellInfo cellInfo;
        for(int i = 0;i < userDataSrcCount; i++) {
            cellInfo = new NativeViewTableCellInfo();
            cellInfo.mExistAdRow = false;
            cellInfo.mPositionIndex = i;
            prospecteds.add(cellInfo);
        }

        return prospecteds;
    }
    
    /**
     * 現在の広告を抜き出して返します.
     * 
     * @param actuales 実際のデータソース
     * @return 現在表示済みの広告群
     */
    static List<NativeViewAdapter.NativeViewItem> extractAds(final List<NativeViewTableCellInfo> actuales) {
        
        final List<NativeViewAdapter.NativeViewItem> currentAds = new ArrayList<>();
        // Null ad info on unfilled slots is kept, so the result has one item per ad row, in row
        // order, in the shape the first overload takes as currentAds.
        for(NativeViewTableCellInfo cellInfo : actuales) {
            if(cellInfo.mExistAdRow) {
                currentAds.add(new NativeViewAdapter.NativeViewItem(cellInfo.mAdInfo));
            }
        }
        return currentAds;
    }

    /**
     * Datasourceを生成する.<br/>
     * 最新の広告が無い場合は行を除外します.
     * 
     * @param prospecteds 広告を含んだデータソース
     * @param dataSrcCount 元となるデータソースのアイテム数
     * @param latestAds 最新の広告群
     * @return 広告が有効な位置のみ含んだデータソース
     */
    static List<NativeViewTableCellInfo> createDataSource(
            final List<NativeViewTableCellInfo> prospecteds,
            final int dataSrcCount,
            final List<AMoAdNativeInfo> latestAds) {
        // An empty predicted layout yields null rather than an empty list.
        if (0 == prospecteds.size()) {
            return null;
        }

        final int maxCount = prospecteds.size();
        final List<NativeViewTableCellInfo> cellInfos = new ArrayList<>();

        // Latest ads are used in order, one per ad slot that has no info yet.
        int latestAdsIndex = 0;

        final int latestAdsCount = null != latestAds ? latestAds.size() : 0;
        for (int i = 0; i < maxCount; i++) {

            final NativeViewTableCellInfo prospectedCellInfo = prospecteds.get(i);
            final NativeViewTableCellInfo actualCellInfo = new NativeViewTableCellInfo();

            if (prospectedCellInfo.mExistAdRow) {
                
                if (null != prospectedCellInfo.mAdInfo) {
                    actualCellInfo.mAdInfo = prospectedCellInfo.mAdInfo;
                } else if (latestAdsCount > latestAdsIndex) {
                    actualCellInfo.mAdInfo = latestAds.get(latestAdsIndex);
                    ++latestAdsIndex;
                } else continue;
                
                actualCellInfo.mExistAdRow = true;
                actualCellInfo.mPositionIndex = prospectedCellInfo.mPositionIndex;

                cellInfos.add(actualCellInfo);
            } else {
                actualCellInfo.mExistAdRow = false;
                actualCellInfo.mPositionIndex = prospectedCellInfo.mPositionIndex;

                cellInfos.add(actualCellInfo);
            }
        }
        return cellInfos;
    }

    /**
     * 広告のリストを取得する.<br/>
     * 
     * 今まで表示されていたものの位置はなるべく変わらないように配置する.
     * 
     * @param prospectAdCount 予想される広告表示個数.
     * @param existingAds 既存のAmoadNativeInfoリスト.
     * @param latestAds 追加するAmoadNativeInfoリスト.
     * @return 広告のリスト
     */
    static List<AMoAdNativeInfo> get(final int prospectAdCount,
            final List<AMoAdNativeInfo> existingAds,
            final List<AMoAdNativeInfo> latestAds) {

        List<AMoAdNativeInfo> currentAds = null != existingAds
                ? existingAds : new ArrayList<AMoAdNativeInfo>();
        final List<AMoAdNativeInfo> additionalData = null != latestAds
                ? latestAds : new ArrayList<AMoAdNativeInfo>();

        // The result is capped at the smaller of prospectAdCount and the combined size of both
        // lists.
        final int adsMaxCount = 
                currentAds.size() + additionalData.size() > prospectAdCount
                ? prospectAdCount
                : currentAds.size() + additionalData.size();

        // Existing ads always stay first and keep their order, so ads already on screen keep their
        // positions.
        final List<AMoAdNativeInfo> ads = new ArrayList<>(currentAds);

        // Equivalent to size below adsMaxCount. When the existing ads already reach the cap, they
        // are returned with nothing added.
        if (currentAds.size() <= adsMaxCount
                && currentAds.size() != adsMaxCount) {

            List<AMoAdNativeInfo> addNativeInfoList = new ArrayList<>(
                    additionalData);
            // Surplus new ads are removed from the front of the list, keeping its tail. With 2
            // existing, 3 latest and a prospect of 4, the cap is 4, the first latest ad is dropped
            // and the result holds 2 + 2.
            if (currentAds.size() + addNativeInfoList.size() > adsMaxCount) {
                int i = 0;
                for (Iterator<AMoAdNativeInfo> itr = addNativeInfoList.iterator(); itr.hasNext();) {
                    itr.next();
                    if (currentAds.size() + additionalData.size() - adsMaxCount <= i) {
                        break;
                    }
                    itr.remove();
                    i++;
                }
            }
            ads.addAll(addNativeInfoList);
        }
        return ads;
    }

    /**
     * 広告/ユーザのデータソースが表示されている位置を返します.
     * 
     * @param position 配列の位置
     * @param actuales 実際のデータソース
     * @param indexType インデックスタイプ
     * @return 実際の位置
     */
    static int indexAtPosition(final int position,
            final List<NativeViewTableCellInfo> actuales,
            final IndexRowType indexType) {
        // Positions at or past the end, or a null layout, give -1 instead of throwing.
        if (null == actuales
                || actuales.size() <= position) {
            return -1;
        }

        final NativeViewTableCellInfo cellInfo = actuales.get(position);
        if (null == cellInfo) {
            return -1;
        }

        // mPositionIndex is only meaningful for the requested row kind, so a mismatch falls
        // through to -1.
        if (indexType == IndexRowType.INDEX_AD
                && cellInfo.mExistAdRow) {
            return cellInfo.mPositionIndex;
        }

        if (indexType == IndexRowType.INDEX_USER_CONTENT
                && !cellInfo.mExistAdRow) {
            return cellInfo.mPositionIndex;
        }
        return -1;
    }

    /**
     * 広告データソースが表示されている位置を返します.
     * 
     * @param position 配列の位置
     * @param actuales 実際のデータソース
     * @return 実際の位置
     */
    static int adIndexAtPosition(final int position, final List<NativeViewTableCellInfo> actuales) {
        return indexAtPosition(position, actuales, IndexRowType.INDEX_AD);
    }

    /**
     * ユーザーデータソースが表示されている位置を返します.
     * 
     * @param position 配列の位置
     * @param actuales 実際のデータソース
     * @return 実際の位置
     */
    static int userIndexAtPosition(final int position, final List<NativeViewTableCellInfo> actuales) {
        return indexAtPosition(position, actuales, IndexRowType.INDEX_USER_CONTENT);
    }

    /**
     * 指定された位置が広告の表示位置か.
     * 
     * @param position 位置
     * @param actuales 実際のデータソース
     * @return 広告の表示位置の場合 true
     */
    static boolean displayForAdAtPosition(final int position, final List<NativeViewTableCellInfo> actuales) {
        // A missing layout or a position at or past its end counts as not an ad row.
        if (null == actuales
                || actuales.size() <= position) {
            return false;
        }
        
        final NativeViewTableCellInfo cellInfo = actuales.get(position);
        if (null != cellInfo
                && cellInfo.mExistAdRow) {
            return true;
        }

        return false;
    }

    /**
     * Only -1 means unset; any other value, including other negatives, counts as present.
     */
    static boolean existsBeginIndex(final int beginIndex) {
        return (-1 != beginIndex) ? true : false;
    }

    static boolean existsInterval(final int interval) {
        return (-1 != interval) ? true : false;
    }

    static boolean isAdPositon(
            final int index,
            final int beginIndex,
            final int interval) {
        // An index is an ad row when it is the start position itself or lies a whole number of
        // intervals after it.
        return (isAdStartPositon(index, beginIndex) ||
               isAdNextPositon(index, beginIndex, interval)) ? true : false;
    }

    private static boolean isAdStartPositon(
            final int index, 
            final int beginIndex) {
        return (index == beginIndex) ? true : false;
    }

    private static boolean isAdNextPositon(
            final int index,
            final int beginIndex,
            final int interval) {
        // The zero-interval check prevents a division by zero in the modulo, so an interval of 0
        // places an ad only at the start position. With start 2 and interval 5, indices 7, 12 and
        // 17 match.
        return (beginIndex < index
                && 0 != interval
                && 0 == (index - beginIndex) % interval) ? true : false;
    }
}
