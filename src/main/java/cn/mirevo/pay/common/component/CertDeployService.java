/*
 * Keeps Alipay certificate files on local disk in step with the PayCert rows in the database.
 * Redis holds each certificate's update time as a record shared by every process, and a static
 * in-memory map holds the time this process last deployed. init seeds both records from the
 * database. checkNewCert compares the two records for one certificate and, when they differ,
 * rewrites the file under a lock on the interned key. syncCert writes only missing files, while
 * reloadCert and reloadSingleCert rewrite from the database; every file sits at
 * user.dir/certRootPrefix/bizId/fileName.
 */
package cn.mirevo.pay.common.component;

import cn.mirevo.pay.business.enums.BizIdType;
import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.common.enums.CertBizType;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.dao.entity.PayCert;
import cn.mirevo.pay.dao.mapper.PayCertMapper;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;

/**
 * 证书部署服务
 *
 **/
@Component
public class CertDeployService {
    private static final Logger log = LoggerFactory.getLogger(CertDeployService.class);
    @Autowired
    private PayCertMapper payCertMapper;
    @Value("${pay.certRootPrefix:cert}")
    private String certRootPrefix;
    /**
     * Maps a cache key to the epoch-millisecond update time last deployed by this process; it is
     * static, so all instances in the JVM share it. checkNewCert reads a missing key as 0, which
     * forces a redeploy on the first check.
     */
    private static final Map<String, Long> certKey2UpdateTime = Maps.newConcurrentMap();

    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Example: prefix "p", bizType 1, bizId "a1" and fileName "c.crt" give "p::1::a1::c.crt";
     * checkNewCert and init must build keys the same way for their records to match.
     */
    private String getCacheKey(Integer bizType, String bizId, String fileName) {
        return redisKeyPrefix + "::" + bizType + "::" + bizId + "::" + fileName;
    }

    private String getRedisValue(String key) {
        ValueOperations<String, String> valueops = redisTemplate.opsForValue();
        return valueops.get(key);
    }

    public void setRedisValue(String key, String value) {
        if (StringUtils.isBlank(key)) {
            return;
        }
        ValueOperations<String, String> valueops = redisTemplate.opsForValue();
        valueops.set(key, value);
    }

    /**
     * 清除缓存中的redisValue
     */
    public void clearRedisValue(String key) {
        if (StringUtils.isBlank(key)) {
            return;
        }
        // Both records are dropped, so the next checkNewCert finds no Redis value, reads the time
        // from the database again, sees the in-memory default 0 differ from it, and rewrites the
        // file.
        redisTemplate.delete(key);
        certKey2UpdateTime.remove(key);
    }

    /**
     * Unlike checkNewCert, this does not strip a directory part from fileName, so the caller must
     * pass the bare name for the key to match.
     */
    public void removeCache(Integer bizType, String bizId, String fileName) {
        String key = getCacheKey(bizType, bizId, fileName);
        this.clearRedisValue(key);
    }

    /**
     * Loads every non-deleted Alipay APP_ID certificate and writes the same time into Redis and
     * memory, so a later checkNewCert for these keys rewrites nothing until the Redis value
     * changes. Other processes whose memory differs from the new Redis value will redeploy on
     * their next check.
     */
    public void init() {
        log.info("init AlipayClientUtil");
        LambdaQueryWrapper<PayCert> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayCert::getChannelCode, PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue());
        queryWrapper.eq(PayCert::getBizType, CertBizType.APP_ID.getValue());
        queryWrapper.eq(PayCert::getIsDeleted, 0L);
        List<PayCert> certList = payCertMapper.selectList(queryWrapper);
        //如果数据库为空，不需要处理
        if (CollectionUtils.isEmpty(certList)) {
            log.info("not cert need to load");
            return;
        }
        for (PayCert payCert : certList) {
            String key = getCacheKey(payCert.getBizType(), payCert.getBizId(), payCert.getFileName());
            // The time is stored as epoch milliseconds in decimal text, the same form
            // String.valueOf(Long) gives in checkNewCert, so the string comparison there can
            // match.
            Long updateTime = DateUtil.asDate(payCert.getUpdateTime()).getTime();
            this.setRedisValue(key, updateTime.toString());
            certKey2UpdateTime.put(key, updateTime);
        }
    }


    /**
     * 检查是否需要更新证书
     */
    public void checkNewCert(Integer bizType, String bizId, String fileName) {
        // Keeps only the part after the last '/': "certs/c.crt" becomes "c.crt". With no slash,
        // lastIndexOf gives -1 and the whole name stays.
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        String key = this.getCacheKey(bizType, bizId, fileName);
        //本地缓存的更新时间，没有则为0
        Long memoryUpdateTime = certKey2UpdateTime.getOrDefault(key, 0L);
        // Read outside any lock; a null value means no process has recorded this certificate yet.
        String redisUpdateTime = this.getRedisValue(key);
        //如果redis中没有数据，则从数据库查询数据，并更新到redis中
        if (redisUpdateTime == null) {
            // Interning makes equal key strings share one monitor, so threads of this JVM looking
            // up the same certificate run one at a time; it does not coordinate other processes.
            synchronized (key.intern()) {
                LambdaQueryWrapper<PayCert> queryWrapper = new LambdaQueryWrapper<>();
                queryWrapper.eq(PayCert::getChannelCode, PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue());
                queryWrapper.eq(PayCert::getBizType, CertBizType.APP_ID.getValue());
                queryWrapper.eq(PayCert::getBizId, bizId);
                queryWrapper.eq(PayCert::getFileName, fileName);
                queryWrapper.eq(PayCert::getIsDeleted, 0L);
                PayCert cert = payCertMapper.selectOne(queryWrapper);
                // A missing or deleted row is a hard failure for the caller, not a silent skip.
                if (Objects.isNull(cert)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                            "支付宝证书缺失,bizId=" + bizId + ",fileName=" + fileName);
                }
                redisUpdateTime = String.valueOf(DateUtil.asDate(cert.getUpdateTime()).getTime());
                this.setRedisValue(key, redisUpdateTime);
            }
        }
        //如果redis中的数据和本地缓存的数据不一致，需要重新部署证书
        if (!Objects.equals(String.valueOf(memoryUpdateTime), redisUpdateTime)) {
            log.info("memoryUpdateTime not equal redisUpdateTime, reload, key={}", key);
            synchronized (key.intern()) {
                //等锁期间其他线程已重新部署
                if (Objects.equals(String.valueOf(certKey2UpdateTime.get(key)), redisUpdateTime)) {
                    return;
                }
                deleteExistCertFile(bizId, fileName);
                reloadSingleCert(BizIdType.APPID.getType(), bizId, fileName);
                // Memory is updated only after the rewrite; if reloading throws, the old value
                // stays and the next call tries again. A non-numeric Redis value makes
                // Long.valueOf throw.
                certKey2UpdateTime.put(key, Long.valueOf(redisUpdateTime));
                log.info("cert reload success, key={}", key);
            }
        }
    }


    /**
     * 同步证书
     */
    public void syncCert() {
        log.info("syncCert start");
        LambdaQueryWrapper<PayCert> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayCert::getChannelCode, PayChannelCode.PAY_CHANNEL_CODE_ALIPAY.getValue());
        queryWrapper.eq(PayCert::getBizType, CertBizType.APP_ID.getValue());
        queryWrapper.eq(PayCert::getIsDeleted, 0L);
        List<PayCert> certList = payCertMapper.selectList(queryWrapper);
        if (CollectionUtils.isEmpty(certList)) {
            log.info("not cert need to deploy");
            return;
        }
        // Keys are "bizId" + separator + "fileName", the same relative path used on disk.
        // Collectors.toMap throws IllegalStateException if two rows share bizId and fileName.
        Map<String, PayCert> shouldDeployCertNames = certList.stream().collect(Collectors.toMap(a -> StringUtils.join(new Object[]{a.getBizId(), a.getFileName()}, File.separator), a -> a));
        String rootPathPrefix = SystemUtils.USER_DIR + File.separator + certRootPrefix + File.separator;
        File certDir = new File(rootPathPrefix);
        this.checkRootDir(rootPathPrefix, certDir);
        // Collects the relative path of each entry one level inside each subdirectory of the root;
        // for example root + "a1/c.crt" becomes "a1/c.crt", matching the map keys above.
        Set<String> existFiles = Arrays.stream(certDir.listFiles()).filter(File::isDirectory).flatMap(a -> Arrays.stream(a.listFiles())).map(a -> StringUtils.remove(a.getAbsolutePath(), rootPathPrefix)).collect(Collectors.toSet());
        AtomicInteger count = new AtomicInteger(0);
        shouldDeployCertNames.forEach((fileName, payCert) -> {
            // An existing file is kept even if the database content is newer; this method only
            // fills gaps.
            if (existFiles.contains(fileName)) {
                return;
            }
            try {
                // FileUtils creates the bizId directory when it is missing.
                FileUtils.writeByteArrayToFile(new File(rootPathPrefix + fileName), payCert.getCertBlob());
                count.incrementAndGet();
            } catch (IOException e) {
                // A failed write is logged and skipped; count reports only successful writes.
                log.error("write to file with error", e);
            }
        });
        log.info("syncCert end, sync count={}", count.get());
    }

    /**
     * Creates the root directory when it is missing; any failure is logged rather than thrown.
     */
    private void checkRootDir(String rootPathPrefix, File certDir) {
        if (certDir.isFile()) {
            log.error("cert Must a directory,not a file, exit, path={}", rootPathPrefix);
            return;
        }

        if (!certDir.exists()) {
            try {
                FileUtils.forceMkdir(certDir);
            } catch (Exception e) {
                log.error("mkdir path={} with error", rootPathPrefix, e);
            }
        }
    }


    /**
     * 删除指定目录的证书文件
     *
     * @param bizId    业务ID
     * @param fileName 证书文件名
     */
    public void deleteExistCertFile(String bizId, String fileName) {
        // Blank values would make the path point at the root or a bizId directory, so they are
        // rejected with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(bizId), "bizId is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(fileName), "fileName is null or empty");
        String bizCertDir = getRootPathPrefix();
        String certFilePath = bizCertDir + bizId + File.separator + fileName;
        File certFile = new File(certFilePath);
        // Only a regular file is removed; a directory of that name is left alone.
        if (certFile.exists() && certFile.isFile()) {
            FileUtils.deleteQuietly(certFile);
        }
    }


    /**
     * 证书重加载
     *
     * @param bizType  业务类型
     * @param bizId    业务ID
     * @param fileName 证书文件名
     */
    public void reloadSingleCert(Integer bizType, String bizId, String fileName) {
        log.info("reloadSingleCert with bizType={}, bizId={}, fileName={}", bizType, bizId, fileName);
        final LambdaQueryWrapper<PayCert> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayCert::getBizType, bizType);
        queryWrapper.eq(PayCert::getBizId, bizId);
        queryWrapper.eq(PayCert::getFileName, fileName);
        queryWrapper.eq(PayCert::getIsDeleted, 0L);
        final PayCert payCert = payCertMapper.selectOne(queryWrapper);
        // The file is deleted before the null check, so a row that is gone or marked deleted
        // leaves no file on disk.
        deleteExistCertFile(bizId, fileName);
        if (Objects.isNull(payCert)) {
            return;
        }
        AtomicInteger count = redeployCert(Lists.newArrayList(payCert));
        log.info("reloadCert with bizType={}, bizId={},success size={}", bizType, bizId, count.get());
    }

    public void reloadCert(String channelCode, Integer bizType, String bizId) {
        log.info("reloadCert with channelCode={}, bizType={}, bizId={}", channelCode, bizType, bizId);
        LambdaQueryWrapper<PayCert> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayCert::getChannelCode, channelCode);
        queryWrapper.eq(PayCert::getBizType, bizType);
        queryWrapper.eq(PayCert::getBizId, bizId);
        queryWrapper.eq(PayCert::getIsDeleted, 0L);
        List<PayCert> certList = payCertMapper.selectList(queryWrapper);
        //删除已存在证书
        deleteExistCertDir(bizId);
        if (CollectionUtils.isEmpty(certList)) {
            return;
        }
        AtomicInteger count = redeployCert(certList);
        log.info("reloadCert with channelCode={}, bizType={}, bizId={},success size={}", channelCode, bizType, bizId, count.get());
    }

    /**
     * Writes every certificate and overwrites existing files, with the same toMap duplicate rule
     * as syncCert; it returns the number of successful writes.
     */
    private AtomicInteger redeployCert(List<PayCert> certList) {
        Map<String, PayCert> shouldDeployCertNames = certList.stream().collect(
                Collectors.toMap(a -> StringUtils.join(new Object[]{a.getBizId(), a.getFileName()},
                        File.separator), a -> a)
        );

        //重新创建证书
        AtomicInteger count = new AtomicInteger(0);
        shouldDeployCertNames.forEach((fileName, payCert) -> {
            try {
                log.info("fileName:{}，getRootPathPrefix()_fileName:{}", fileName, getRootPathPrefix() + fileName);
                FileUtils.writeByteArrayToFile(new File(getRootPathPrefix() + fileName), payCert.getCertBlob());
                count.incrementAndGet();
            } catch (IOException e) {
                log.error("write to file with error", e);
            }
        });
        return count;
    }

    private void deleteExistCertDir(String bizId) {
        String bizCertDir = getRootPathPrefix();
        // A blank bizId leaves the path at the root, so the whole certificate root is deleted.
        if (StringUtils.isNotBlank(bizId)) {
            bizCertDir = bizCertDir + bizId + File.separator;
        }
        File certDir = new File(bizCertDir);
        if (certDir.exists() && certDir.isDirectory()) {
            try {
                FileUtils.deleteDirectory(certDir);
            } catch (IOException e) {
                log.error("delete dir fail e", e);
            }
        }
    }

    /**
     * 获取证书根路径
     */
    private String getRootPathPrefix() {
        return SystemUtils.USER_DIR + File.separator + certRootPrefix + File.separator;
    }
}
