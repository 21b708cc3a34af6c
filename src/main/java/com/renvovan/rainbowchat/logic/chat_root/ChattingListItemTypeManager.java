/*
 * Maps each constant declared in MsgType to the position of its field in the reflected field
 * array, and derives list view-type numbers from that map. The constructor fills the map once.
 * getItemViewType returns the position for received messages and the position shifted by the map
 * size for messages the user sent, so getViewTypeCount is twice the size. getInstance creates one
 * instance on first use and returns it afterwards.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.util.Log;

import com.renvovan.rainbowchat.network.im.MsgType;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 聊天记录列表自动类型管理器。
 * <p>
 * 通过反射读取 {@link MsgType} 中定义的全部消息类型常量，自动为每种消息类型分配
 * 列表item的类型索引，并据此计算列表的item类型总数。新增或修改消息类型时只需修改
 * {@link MsgType} 接口即可。</p>
 */
public class ChattingListItemTypeManager {

    private final static String TAG = ChattingListItemTypeManager.class.getSimpleName();

    /**
     * 单例对象。
     */
    private static ChattingListItemTypeManager instance = null;

    /**
     * 保存有消息类型<b>值及顺序</b>的键值对。
     */
    private HashMap<Integer, Integer> fildsIndexForValue = new HashMap<>();


    /**
     * Gives the reflection calls an object to read through; interface constants are static, so
     * Field.getInt ignores it.
     */
    public class MsgTypeClass implements MsgType{}

    /**
     * 构造方法。
     */
    public ChattingListItemTypeManager(){
        try{
            MsgTypeClass mtc = new MsgTypeClass();

            // Positions follow the order reflection returns, which the JDK does not promise to
            // match the declaration order.
            Field[] fields = MsgType.class.getDeclaredFields();
            for(int i = 0 ; i< fields.length; i++){
                Field f = fields[i];
                // 保存消息类型常量“值”和其“索引”的关联关系
                fildsIndexForValue.put(f.getInt(mtc), i);

                Log.i(TAG, "【聊天列表type管理器】>>>> 聊天消息类型常量名=" + f.getName()
                        + ", 常量值=" + f.getInt(mtc)
                        + ", 索引值=" + i);
            }
        }
        catch (Exception e){
            // Any reflection failure stops the loop, leaving only the entries put so far; it is
            // logged, not rethrown.
            Log.e(TAG, "【聊天列表type管理器】【致命错误！】在自动计算聊天列表itemType和itemCount过程中发生错误，请检查您的 "
                    + "com.renvovan.rainbowchat.im.dto.MsgType"
                    + " 接口中定义的常量值！", e);
        }
    }

    /**
     * 获得单例。
     * <p>
     * 本类的设计意图是：全局唯一实例。
     *
     * @return ChattingListItemTypeManager实例
     */
    public static ChattingListItemTypeManager getInstance() {
        if (instance == null)
            instance = new ChattingListItemTypeManager();
        return instance;
    }

    /**
     * 获得给定聊天消息的“item的类型”（兼容Adapter#getItemViewType整数的形式）。
     * <p>关于聊天消息的“item类型”说明：主要是为了区分对方发来的item和自己的item，但同时
     * 也要区分开每一类消息。</p>
     *
     * @param msgType 消息类型（{@link MsgType} 中定义的常量值）
     * @param fromSelf true表示为自己发出去的消息
     * @return item的类型，出错时返回0
     * @see {@link #getViewTypeCount()}
     */
    public int getItemViewType(int msgType, boolean fromSelf){
        try{
            // Example: with 10 constants, one at position 3 gives 3 when received and 13 when
            // sent, so received types span 0 to 9 and sent types 10 to 19.
            if(fromSelf)
                return fildsIndexForValue.get(msgType) + fildsIndexForValue.size();
            else
                return fildsIndexForValue.get(msgType);
        }
        catch (Exception e){
            Log.e(TAG, "【聊天列表type管理器】【致命错误！】getItemViewType()时发生错误，请检查您的 "
                    + "com.renvovan.rainbowchat.im.dto.MsgType"
                    + " 接口中定义的常量值！", e);
        }

        // An unknown msgType makes get return null, whose unboxing throws and lands in the catch,
        // so the result is the same number as a received message at position 0.
        return 0;
    }

    /**
     * 获得itemType的总数（聊天消息类型总数的两倍：收到的与自己发出的各一份）。
     *
     * @return itemType的总数
     */
    public int getViewTypeCount(){
        return fildsIndexForValue.size() * 2;
    }
}
