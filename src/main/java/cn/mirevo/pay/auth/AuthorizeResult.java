package cn.mirevo.pay.auth;

import lombok.Data;

/**
 * 授权结果
 */
@Data
public class AuthorizeResult {
}
