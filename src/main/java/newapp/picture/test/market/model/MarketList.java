package newapp.picture.test.market.model;

import java.util.ArrayList;

public class MarketList extends ArrayList<Market>
{
    /**
     * 게시물의 인덱스를 반환한다.
     *
     * @param marketId  게시물 아이디
     *
     * @return  게시물의 인덱스, 없으면 -1
     */
    public int indexOfMarketId (String marketId)
    {
        // Linear scan by id; if ids repeat, the first match wins.
        for (int i = 0; i < size(); i++)
            if (get(i).idx.equals(marketId))
                return i;

        return -1;
    }
}
