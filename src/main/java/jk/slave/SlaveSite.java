/*
 * Holds one site's configuration and its per-area acquisition state, which other classes read by
 * area index. setAreaNames is what sizes the sample table zl, the control table sv, zlTime and the
 * per-area flag arrays. Until it is called these stay null, and the cal methods fail on zl. The
 * three cal methods average one zl column over the areas of a given type, skipping readings below
 * 10.
 */
package jk.slave;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SlaveSite{
    /* 简码 code。安装地点 name！ */
    public String code="SLXQ",name="示例小区";
    /*MSU访问IP*/
    @JsonIgnore public String myHost;
    /*MSU http服务端口号*/public int httpPort=9999;
    /*内网采集服务端口号*/public int udpPort=14001;
    /*互联网采集服务端口号*/public int wsktPort=14009;
    /*机头个数，就是要统计有多少套机头循环泵采集。*/@JsonIgnore  public int areaCount=4;
    /*每套机头的名称，如：哈动头、高、中区，依次类推。*/public String[] areaNames={"高区","中区","低区","哈动头"};
    /*区域类型分作两类：1-低区，2-高区。*/
    public int[] areaType={2,2,1,1};
    /*用于存放最后一次采集时间*/@JsonIgnore public long[] zlTime;
    /*正常的采样周期 msec*/    @JsonIgnore public long cycle=6*1000;
    /**
     * Filled by the constructor with keys of the form "area.column".
     */
    public Map<String,String> rxm=new HashMap<>();
    public Set<String> qszl=new HashSet<>();

    /*存放采集数据的二维数组*/       @JsonIgnore public int[][] zl;
    /*存放控制频率的二维数组*/        @JsonIgnore  public int[][] sv;
    /**
     * Averages column 10 over type-1 areas with integer division. Example: readings 41, 44 and 5
     * give (41+44)/2 = 42. If no reading qualifies, it returns the last value read from a matching
     * area (below 10), or 0 when no area has the type.
     */
    public int calGw1(){
        int sum=0;
        int val=0;
        int cnt=0;
        for(int i=0;i<areaCount;i++){
            if(areaType[i]==1) {
                val = zl[i][10];
                if(val>=10) {
                    sum += val;
                    cnt++;
                }
            }
        }
        if(cnt>0){
            val=sum/cnt;
        }
        return val;
    }

    /**
     * Same scheme as calGw1, but over column 7 of type-2 areas.
     */
    public int calHy1(){
        int sum=0;
        int val=0;
        int cnt=0;
        for(int i=0;i<areaCount;i++){
            if(areaType[i]==2) {
                val = zl[i][7];
                if(val>=10) {
                    sum += val;
                    cnt++;
                }
            }
        }
        if(cnt>0){
            val=sum/cnt;
        }
        return val;
    }

    /**
     * Same scheme as calGw1, over column 8 of type-1 areas.
     */
    public int calGy1(){
        int sum=0;
        int val=0;
        int cnt=0;
        for(int i=0;i<areaCount;i++){
            if(areaType[i]==1) {
                val = zl[i][8];
                if(val>=10) {
                    sum += val;
                    cnt++;
                }
            }
        }
        if(cnt>0){
            val=sum/cnt;
        }
        return val;
    }

    /*开关量各个系数*/
    public int[] meta ={2,2,2,2,2,2,2,2,2,2,2 ,2,2, 1,2,2, 2,2,2,2,2,2 , -5};

    /*开关量执行方式 */     public int[] rdxs={0,1,2,2,1,1,0,3,3,3 ,1,1,1, 0,1};
    @JsonIgnore public boolean[] hOn;          //各片区供暖状态 true 开启，false关闭
    @JsonIgnore public boolean[] sOn;          //各片区热水状态 true 开启，false关闭
    @JsonIgnore public boolean[] b1w;          //各片区供回水偏差 true 开启，false关闭
    @JsonIgnore public boolean[] b2w;          //各片区供回水偏差 true 开启，false关闭
    @JsonIgnore  public boolean mcuOffline;    //MCU离线
    public boolean hasQjLlj=true;  //有天然气流量计否

    /*web目录与数据目录*/
    public File webDir, datDir;

    /**
     * Uses the default areaCount of 4, giving 24 keys from "1.7" to "4.12". Column 8 maps to "A:4"
     * and columns 7 and 9–12 map to "A:5"; a later setAreaNames does not rebuild this map.
     */
    public SlaveSite(){
        for(int m=1;m<=areaCount;m++){
            for(int i=7;i<=12;i++){
                rxm.put(m+"."+i,i==8?"A:4":"A:5");
            }
        }
    }
    public String[] getAreaNames() {
        return areaNames;
    }
    public void setAreaNames(String[] areaNames) {
        this.areaNames = areaNames;
        // areaCount follows the name count, so every per-area array below is sized to match it.
        this.areaCount=this.areaNames.length;
        // Replaces the types with zeros, so the cal methods count no area until areaType is
        // assigned again after this call.
        this.areaType=new int[this.areaCount];
        // 15 columns per area; RunDat_tmp reads indices 0 through 14.
        zl=new int[this.areaCount][15];
        zlTime=new long[this.areaCount];
        sv=new int[this.areaCount][7];
        hOn=new boolean[this.areaCount];
        sOn=new boolean[this.areaCount];
        b1w =new boolean[this.areaCount];
        b2w =new boolean[this.areaCount];
    }

}
