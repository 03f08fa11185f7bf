/*
 * Derives a single-area view of a site for one MCU address. It suffixes the site's code with the
 * address and its name with that area's name, and copies the three port numbers.
 */
package jk.slave;

import java.util.HashSet;
import java.util.Set;

public class SlaveSite_tmp {
    public String code;
    public String name;
    public int httpPort;
    public int udpPort;
    public int wsktPort;
    public int areaCount=1;
    public String[] areaNames=new String[1];
    /*PSN 判断依据的 大地址*/  public int[] dlMax;
    /*离线个数*/               public int missLl;
    /*插座断电位*/             public int[] Psn_Dl;
    /*前进，回流阀*/           public  int[] Fct_Dl;
    public Set<String> missRd = new HashSet<String>();
    public SlaveSite_tmp(int mcuAddr,SlaveSite site){
        // mcuAddr is 1-based; address 1 picks areaNames[0].
        int idx=mcuAddr-1;
        this.code=site.code+"_"+mcuAddr;
        this.name=site.name+":"+site.areaNames[idx];
        this.httpPort=site.httpPort;
        this.udpPort=site.udpPort;
        this.wsktPort=site.wsktPort;
        this.areaNames[0]=site.areaNames[idx];
    }
}
