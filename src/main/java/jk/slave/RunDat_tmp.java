/*
 * Builds a one-area runtime record for a single MCU from the shared SlaveSite sample table,
 * wrapping per-area values in one-element arrays. ErrCodeS1 packs status flags with BitField
 * masks. Equality compares only time, and hashCode buckets time by cycle, so records with the same
 * time always share a hash.
 */
package jk.slave;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.apache.commons.lang.BitField;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class RunDat_tmp implements Serializable{
    /**
     * Mask 0x4000 is bit 14, the water-cut flag; Dmps covers bits 16–17 (0x30000), holding a
     * two-bit value.
     */
    public static final BitField SxD = new BitField(0x4000);
    public static final BitField Dmps = new BitField(0x30000);
    public RunDat_tmp(){}

    public int count;
    public String code;
    public int bpqKG=0;
    public long time,time_local,id,addr;

    public int cycle;
    //Mcu机头设定值
    public int CtrlPlS1;
    //各片区控制频率
    public int[] CtrlPlS2;
    // 各片区供回水平衡度标志
    public int[] BsBpqFlag = new int[2];
    // 各片区机头运行故障代码，需要立即更新显示
    public int ErrCodeS1;//机头自身--断水,;热电偶开
    public int []ErrCodeS2;//各片区PCL错误清单
    //循环泵状态（启动、停机 维护）
    public int Sw;
    ///机头供回水温度
    public int GsWdS1;
    public int[] HsWdS1;
    public int GsYlS1,HsYlS1,LlS1,SbDlS1;
    public int[] GsWdS2,HsWdS2,GsYlS2,HsYlS2,LlS2,SbDlS2;

    public RunDat_tmp(int mcu,SlaveSite site) {
        count=1;
        // mcu is 1-based: mcu=1 reads row 0 of site.zl, and mcu=0 indexes -1 and throws.
        code=site.code+"_"+mcu;
        int idx=mcu-1;
        CtrlPlS2 =new int[]{site.zl[idx][3]};

        SbDlS2 =new int[]{site.zl[idx][5]};
        GsWdS2 =new int[]{site.zl[idx][11]};
        HsWdS2 =new int[]{site.zl[idx][12]};
        GsYlS2 =new int[]{site.zl[idx][8]};
        HsYlS2 =new int[]{site.zl[idx][9]};
        LlS2 =new int[]{site.zl[idx][1]};
        ErrCodeS2 =new int[count];

        CtrlPlS1 =site.zl[idx][2];
        SbDlS1 =site.zl[idx][4];
        // Head supply temperature and pressures come from site-wide averages over areas of one
        // type, not from this MCU's row.
        GsWdS1 =site.calGw1();
        HsWdS1 = new int[]{HsWdS2[0]};
        GsYlS1 =site.calGy1();
        HsYlS1 =site.calHy1();
        LlS1 =site.zl[idx][14];

        ErrCodeS1=0;
        // A value of -1 in column 0 of the row marks a water cut.
        if(site.zl[idx][0]==-1){
            ErrCodeS1 =SxD.set(ErrCodeS1);//断水
        }
        // Example: with the water-cut flag already set (0x4000), setValue(...,2) shifts 2 into
        // bits 16–17, giving 0x24000.
        if(Rs485Server.dmps){
            ErrCodeS1= Dmps.setValue(ErrCodeS1,2);
        }else{
            ErrCodeS1= Dmps.setValue(ErrCodeS1,0);
        }

        cycle=5000;
        time=site.zlTime[idx];
    }

    public void reset(){
    }

    @JsonIgnore
    public boolean isValid(){
        return true;
    }

    public String toString(){
        ToStringBuilder ts = new ToStringBuilder(this);
        // ErrCodeS1>>14 drops the low bits, so 0x24000 prints as 9: the water-cut bit plus the
        // Dmps value shifted down.
        ts.append(time)
            .append(ErrCodeS1>>14)
            .append(Integer.toHexString(ErrCodeS1))
        ;
        return ts.toString();
    }

    public int hashCode(){
        HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
        // With cycle 5000, times 12000 and 14999 both hash from 2, so records in one 5-second
        // bucket collide without being equal.
        hcb.append(time/cycle);
        return hcb.toHashCode();
    }

    public boolean equals(Object obj) {
        if (obj == null)  return false;
        if(obj == this) return true;
        if(obj.getClass() != this.getClass()) return false;

        RunDat_tmp tgtObj = (RunDat_tmp) obj;
        EqualsBuilder eb = new EqualsBuilder();
        eb.append(this.time, tgtObj.time);
        return eb.isEquals();
    }
}
