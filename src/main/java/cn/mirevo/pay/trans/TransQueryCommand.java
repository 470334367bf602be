/*
 * Names a transfer to look up by transNum and outTransNum; its toString omits inherited
 * BaseCommand fields.
 */
package cn.mirevo.pay.trans;

import cn.mirevo.pay.core.BaseCommand;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
@NoArgsConstructor
public class TransQueryCommand extends BaseCommand {

    private String transNum;

    private String outTransNum;

}
